package app.lsp

import com.altatix.languageserver.DocumentEdits
import com.altatix.languageserver.FileOperation
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.WorkspacePlan
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.SnippetTextEdit
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Converts an LSP [WorkspaceEdit] into the [WorkspacePlan] the server core needs.
 *
 * The conversion accepts both kinds of entries in `documentChanges`: [TextDocumentEdit]s and
 * [CreateFile]/[RenameFile]/[DeleteFile] operations. The `changes` map is also supported.
 */
object WorkspaceEditConverter {

    /**
     * Returns the document edits of [edit], failing with [LanguageServerFailure] if the edit also
     * creates, renames or deletes a file.
     */
    fun toDocumentEdits(edit: WorkspaceEdit): List<DocumentEdits> =
        buildWorkspacePlan(edit).also { plan ->
            if (plan.files.isNotEmpty()) {
                // The plan is built first, so an unknown file operation kind fails as PROTOCOL
                // before this UNSUPPORTED check is reached.
                throw LanguageServerFailure(
                    kind = LanguageServerFailure.Kind.UNSUPPORTED,
                    message = "The edit creates, renames or deletes a file",
                )
            }
        }.documents

    /**
     * Collects the document edits and file operations of [edit]. `documentChanges` is used when
     * present, else `changes`; document entries without a URI or without edits are dropped.
     */
    fun buildWorkspacePlan(edit: WorkspaceEdit): WorkspacePlan {
        // A non-null `documentChanges` always wins, even when empty, so `changes` is then ignored
        // entirely. Null entries in either source are dropped.
        val entries = edit.documentChanges
            ?.mapNotNull { change -> change?.let(::toWorkspaceEdit) }
            ?: edit.changes.orEmpty()
                .map { (uri, edits) -> DocumentEdits(uri, edits.orEmpty().filterNotNull()) }
                .filter { it.edits.isNotEmpty() }
        // Entries keep the order of `documentChanges`, so file operations and text edits stay
        // interleaved as sent.
        return WorkspacePlan(entries)
    }

    /**
     * An Either whose chosen side is null yields null and the entry is dropped.
     */
    private fun toWorkspaceEdit(change: Either<TextDocumentEdit, ResourceOperation>): WorkspaceEditEntry? =
        if (change.isLeft) {
            change.left?.let(::toDocumentEdit)
        } else {
            change.right?.let(::toFileOperation)
        }

    /** Returns null for an entry without a URI or without edits. */
    private fun toDocumentEdit(edit: TextDocumentEdit): DocumentEdits? {
        val uri = edit.textDocument?.uri ?: return null
        // Null edits are skipped, so a document whose edits are all null is dropped too.
        val textEdits = edit.edits.orEmpty().mapNotNull { either -> either?.let(::toTextEdit) }
        return textEdits.takeIf { it.isNotEmpty() }?.let { DocumentEdits(uri = uri, edits = it) }
    }

    /**
     * A snippet edit with no snippet becomes an empty replacement, which deletes its range.
     */
    private fun toTextEdit(either: Either<TextEdit, SnippetTextEdit>): TextEdit? =
        if (either.isLeft) {
            either.left
        } else {
            // A snippet edit is reduced to its range and the snippet's raw text.
            either.right?.let { TextEdit(it.range, it.snippet?.value.orEmpty()) }
        }

    /**
     * Missing options, or missing flags within them, count as false.
     */
    private fun toFileOperation(operation: ResourceOperation): WorkspaceEditEntry =
        when (operation) {
            is CreateFile -> FileOperation.Create(
                uri = operation.uri,
                overwrite = operation.options?.overwrite == true,
                ignoreIfExists = operation.options?.ignoreIfExists == true,
            )

            is RenameFile -> FileOperation.Rename(
                oldUri = operation.oldUri,
                newUri = operation.newUri,
                overwrite = operation.options?.overwrite == true,
                ignoreIfExists = operation.options?.ignoreIfExists == true,
            )

            is DeleteFile -> FileOperation.Delete(
                uri = operation.uri,
                recursive = operation.options?.recursive == true,
                ignoreIfNotExists = operation.options?.ignoreIfNotExists == true,
            )

            // An unknown kind of file operation fails the whole edit.
            else -> throw LanguageServerFailure(
                kind = LanguageServerFailure.Kind.PROTOCOL,
                message = "The edit has a file operation of an unknown kind: ${operation.kind}",
            )
        }
}
