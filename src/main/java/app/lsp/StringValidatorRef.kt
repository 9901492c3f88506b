/*
 * Turns DocumentSync.isOpen into a (String) -> Boolean function over document URIs.
 */
package app.lsp

internal class StringValidatorRef(
    private val receiver: DocumentSync
) : (String) -> Boolean by
(with(receiver) { { uri: String ->
    isOpen(uri)
} })
