/*
 * Pairs a HierarchyItem with a list of Range values in one value object.
 */
package com.altatix.languageserver

import app.lsp.HierarchyItem
import org.eclipse.lsp4j.Range

data class HierarchyCall(
    val item: HierarchyItem,
    val ranges: List<Range>,
)
