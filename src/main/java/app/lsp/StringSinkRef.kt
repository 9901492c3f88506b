package app.lsp

/**
 * Exposes WorkspaceClient.clearDocument as a (String) -> Unit function for the given key.
 */
internal class StringSinkRef(
    private val receiver: WorkspaceClient
) : (String) -> Unit by
(with(receiver) { { sessionKey: String ->
    clearDocument(sessionKey)
} })
