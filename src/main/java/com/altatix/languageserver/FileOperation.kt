/*
 * Models create, rename and delete as sealed WorkspaceEditEntry cases, so a when over
 * FileOperation can cover all three without an else branch.
 */
package com.altatix.languageserver

import app.lsp.WorkspaceEditEntry

sealed interface FileOperation : WorkspaceEditEntry {
    data class Create(
        val uri: String,
        val overwrite: Boolean,
        val ignoreIfExists: Boolean,
    ) : FileOperation

    data class Rename(
        val oldUri: String,
        val newUri: String,
        val overwrite: Boolean,
        val ignoreIfExists: Boolean,
    ) : FileOperation

    /**
     * Unlike Create and Rename, Delete carries ignoreIfNotExists rather than ignoreIfExists.
     */
    data class Delete(
        val uri: String,
        val recursive: Boolean,
        val ignoreIfNotExists: Boolean,
    ) : FileOperation
}
