/*
 * One token placed by line, start and length, with type and modifier names.
 */
package com.altatix.languageserver

data class SemanticToken(
    val line: Int,
    val start: Int,
    val length: Int,
    val type: String,
    val modifiers: List<String>,
)
