package com.altatix.languageserver

/**
 * Signature-help trigger characters.
 *
 * @property triggerCharacters Characters that start signature help.
 * @property retriggerCharacters Characters that refresh signature help.
 */
data class SignatureHelpFeature(
    val triggerCharacters: Set<String>,
    val retriggerCharacters: Set<String>,
)
