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
            ?.mapNotNull { change -> change?.let(::toWorkspaceEditEntry) }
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
    private fun toWorkspaceEditEntry(change: Either<TextDocumentEdit, ResourceOperation>): WorkspaceEditEntry? =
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
            // A snippet edit is reduced to its range and the text its snippet inserts.
            either.right?.let { TextEdit(it.range, SnippetText(it.snippet?.value.orEmpty()).read()) }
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

/**
 * Reads the text a snippet inserts: a tab stop or variable gives its placeholder or default text,
 * else nothing, a choice its first option, and an escape the escaped character. A `$` that starts
 * none of these stays as written.
 */
private class SnippetText(private val snippet: String) {
    private var at = 0

    /** Reads up to one of [stops]; a backslash escapes `$`, `}`, a backslash and the stops. */
    fun read(stops: String = ""): String = buildString {
        while (at < snippet.length && snippet[at] !in stops) {
            val char = snippet[at++]
            when {
                char == '\\' && at < snippet.length && snippet[at] in "\$}\\$stops" -> append(snippet[at++])
                char == '$' -> append(element() ?: "$")
                else -> append(char)
            }
        }
    }

    /** Reads the element after a `$`, or returns null and reads nothing when there is none. */
    private fun element(): String? {
        val start = at
        val braced = snippet.startsWith("{", at)
        if (braced) at++
        val name = Regex("\\d+|[A-Za-z_]\\w*").matchAt(snippet, at)?.value
        if (name != null) {
            at += name.length
            if (!braced) return ""
            val text = when (snippet.getOrNull(at++)) {
                '}' -> return ""
                ':' -> read("}")
                '|' -> read(",|").also { while (snippet.getOrNull(at) == ',') { at++; read(",|") } }
                    .takeIf { snippet.getOrNull(at++) == '|' }
                // A variable's transform has no text to work on, as no variable is set.
                '/' -> read("}").let { "" }
                else -> null
            }
            if (text != null && snippet.getOrNull(at++) == '}') return text
        }
        at = start
        return null
    }
}
