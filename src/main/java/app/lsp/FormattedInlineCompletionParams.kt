/*
 * Inline completion request parameters that pass document, position and context to the LSP4J base
 * class and also hold optional formatting options privately.
 */
package app.lsp

import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.InlineCompletionContext
import org.eclipse.lsp4j.InlineCompletionParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier

class FormattedInlineCompletionParams(
    textDocument: VersionedTextDocumentIdentifier,
    position: Position,
    context: InlineCompletionContext,
    private val formattingOptions: FormattingOptions?
) : InlineCompletionParams(textDocument, position, context)
