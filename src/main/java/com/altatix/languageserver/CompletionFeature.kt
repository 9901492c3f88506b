/*
 * Pairs trigger characters, held in a Set so duplicates collapse, with a resolve flag.
 */
package com.altatix.languageserver

data class CompletionFeature(
    val triggerCharacters: Set<String>,
    val resolve: Boolean,
)
