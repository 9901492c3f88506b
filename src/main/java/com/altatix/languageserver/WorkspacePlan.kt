/*
 * Wraps an ordered list of workspace edit steps. documents and files re-filter it by type on each
 * access and keep the steps' relative order.
 */
package com.altatix.languageserver

import app.lsp.WorkspaceEditEntry

data class WorkspacePlan(
    val steps: List<WorkspaceEditEntry>,
) {
    val documents: List<DocumentEdits>
        get() = steps.filterIsInstance<DocumentEdits>()
    val files: List<FileOperation>
        get() = steps.filterIsInstance<FileOperation>()

    val isEmpty: Boolean get() = steps.isEmpty()

    companion object {
        val EMPTY = WorkspacePlan(emptyList())
    }
}
