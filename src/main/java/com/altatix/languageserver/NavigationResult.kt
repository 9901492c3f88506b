/*
 * Bundles a URI and an integer version with a list of navigation targets.
 */
package com.altatix.languageserver

data class NavigationResult(
    val uri: String,
    val version: Int,
    val targets: List<NavigationTarget>,
)
