/*
 * Bundles completion items with the uri and version they belong to, plus an incomplete flag.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.CompletionItem

data class CompletionAnswer(
    val uri: String,
    val version: Int,
    val items: List<CompletionItem>,
    val incomplete: Boolean,
)
