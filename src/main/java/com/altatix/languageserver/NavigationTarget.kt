/*
 * One target: a URI, two LSP4J ranges and an optional origin range.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.Range

data class NavigationTarget(
    val uri: String,
    val range: Range,
    val selectionRange: Range,
    val originRange: Range? = null,
)
