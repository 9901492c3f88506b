/*
 * Holds a single resolve flag for code actions as a value-compared data class.
 */
package com.altatix.languageserver

data class CodeActionFeature(
    val resolve: Boolean,
)
