package app.lsp

/**
 * Exposes WorkspaceClient.clearDocument as a (String) -> Unit function for the given uri.
 */
internal class StringSinkRef(
    private val receiver: WorkspaceClient
) : (String) -> Unit by
(with(receiver) { { uri: String ->
    clearDocument(uri)
} })
