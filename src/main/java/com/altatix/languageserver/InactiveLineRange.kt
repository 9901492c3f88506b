/*
 * Value type pairing a start line number with an end line number.
 */
package com.altatix.languageserver

data class InactiveLineRange(
    val startLine: Int,
    val endLine: Int,
)
