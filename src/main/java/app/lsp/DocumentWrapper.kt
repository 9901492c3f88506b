/*
 * Exposes a source document's uri and version as read-through properties.
 */
package app.lsp

import com.altatix.languageserver.SourceDocument

class DocumentWrapper(val document: SourceDocument) {
    val uri: String
        get() = document.uri

    val version: Int
        get() = document.version
}
