package com.altatix.languageserver

import org.eclipse.lsp4j.Range

/**
 * Result of preparing a rename: an optional range and an optional placeholder.
 */
data class PreparedRename(
    val range: Range?,
    val placeholder: String?,
)
