/*
 * Lists text edits for one document uri, usable as a WorkspaceEditEntry.
 */
package com.altatix.languageserver

import app.lsp.WorkspaceEditEntry
import org.eclipse.lsp4j.TextEdit

data class DocumentEdits(
    val uri: String,
    val edits: List<TextEdit>,
) : WorkspaceEditEntry
