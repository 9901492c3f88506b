/*
 * Groups InactiveLineRange values under the document uri they describe.
 */
package com.altatix.languageserver

data class DocumentInactiveRegions(
    val uri: String,
    val regions: List<InactiveLineRange>,
)
