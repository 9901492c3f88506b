package com.altatix.languageserver

/** Advertised semantic-token capability metadata. */
data class SemanticTokensFeature(
    val tokenTypes: List<String>,
    val tokenModifiers: List<String>,
    val full: Boolean,
)
