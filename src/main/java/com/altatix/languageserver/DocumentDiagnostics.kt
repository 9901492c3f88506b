/*
 * Groups diagnostics under a document uri; version is nullable, so it may be absent.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.Diagnostic

data class DocumentDiagnostics(
    val uri: String,
    val version: Int?,
    val diagnostics: List<Diagnostic>,
)
