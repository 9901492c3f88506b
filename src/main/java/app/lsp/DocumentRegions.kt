package app.lsp

import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier

/** A text document together with a list of regions in it. */
class DocumentRegions {
    /**
     * Both fields default to null, so readers must check them.
     */
    var textDocument: TextDocumentIdentifier? = null
    var regions: List<Range>? = null
}
