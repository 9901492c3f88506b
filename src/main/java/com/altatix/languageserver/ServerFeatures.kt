/*
 * Converts the capabilities an LSP server advertises, as parsed by lsp4j, into one flat, immutable
 * summary of features. The companion's fromCapabilities reads each provider field once. It maps
 * each to a Boolean or, for features with sub-options, to a nullable feature object whose null
 * means not advertised. Providers typed as an lsp4j Either of Boolean or options are judged by the
 * private isEnabled extension. Missing values fall back to false, empty sets, None sync or utf-16
 * encoding.
 */
package com.altatix.languageserver

import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * Only the first eight fields are required, so callers can build a value that names just
 * navigation, sync, commands, encoding and content schemes.
 */
public data class ServerFeatures(
    public val definition: Boolean,
    public val implementation: Boolean,
    public val references: Boolean,
    public val synchronization: TextDocumentSyncKind,
    public val openClose: Boolean,
    public val commands: Set<String>,
    public val positionEncoding: String,
    public val contentSchemes: Set<String>,
    public val completion: CompletionFeature? = null,
    public val signatureHelp: SignatureHelpFeature? = null,
    public val hover: Boolean = false,
    public val documentHighlight: Boolean = false,
    public val inlayHint: Boolean = false,
    public val pullDiagnostics: Boolean = false,
    public val codeActions: CodeActionFeature? = null,
    public val rename: RenameFeature? = null,
    public val inlineCompletion: Boolean = false,
    public val typeDefinition: Boolean = false,
    public val declaration: Boolean = false,
    public val typeHierarchy: Boolean = false,
    public val callHierarchy: Boolean = false,
    public val semanticTokens: SemanticTokensFeature? = null,
) {
    public companion object {
        /**
         * Reads only the given capabilities object and has no other state, so calling it twice on
         * the same input gives equal results.
         */
        public fun fromCapabilities(capabilities: ServerCapabilities): ServerFeatures {
            val sync = capabilities.textDocumentSync
            // Sync is either a bare kind on the left or an options object on the right whose
            // change may be unset; for example, options with no change and openClose true yield
            // None with openClose true.
            val kind = sync?.left ?: sync?.right?.change ?: TextDocumentSyncKind.None
            val openClose = when {
                sync == null -> false
                // A bare kind implies open and close notifications unless it is None, while
                // options must set openClose to true explicitly.
                sync.isLeft -> kind != TextDocumentSyncKind.None
                else -> sync.right?.openClose == true
            }
            // A bare true for code actions or rename gives a feature object with resolve or
            // prepare false, and false or absence gives null; pullDiagnostics is on for any
            // diagnostic provider object.
            return ServerFeatures(
                definition = capabilities.definitionProvider.isEnabled(),
                implementation = capabilities.implementationProvider.isEnabled(),
                references = capabilities.referencesProvider.isEnabled(),
                synchronization = kind,
                openClose = openClose,
                commands = capabilities.executeCommandProvider?.commands?.toSet() ?: emptySet(),
                positionEncoding = capabilities.positionEncoding ?: "utf-16",
                contentSchemes = capabilities.workspace?.textDocumentContent?.schemes?.toSet() ?: emptySet(),
                completion = capabilities.completionProvider?.let {
                    // Present only when completion options are sent; resolve is false unless
                    // resolveProvider is exactly true.
                    CompletionFeature(
                        triggerCharacters = it.triggerCharacters?.toSet() ?: emptySet(),
                        resolve = it.resolveProvider == true,
                    )
                },
                signatureHelp = capabilities.signatureHelpProvider?.let {
                    SignatureHelpFeature(
                        triggerCharacters = it.triggerCharacters?.toSet() ?: emptySet(),
                        retriggerCharacters = it.retriggerCharacters?.toSet() ?: emptySet(),
                    )
                },
                hover = capabilities.hoverProvider.isEnabled(),
                documentHighlight = capabilities.documentHighlightProvider.isEnabled(),
                inlayHint = capabilities.inlayHintProvider.isEnabled(),
                pullDiagnostics = capabilities.diagnosticProvider != null,
                codeActions = capabilities.codeActionProvider
                    ?.takeIf { it.isEnabled() }
                    ?.let { CodeActionFeature(resolve = it.isRight && it.right.resolveProvider == true) },
                rename = capabilities.renameProvider
                    ?.takeIf { it.isEnabled() }
                    ?.let { RenameFeature(prepare = it.isRight && it.right.prepareProvider == true) },
                inlineCompletion = capabilities.inlineCompletionProvider.isEnabled(),
                typeDefinition = capabilities.typeDefinitionProvider.isEnabled(),
                declaration = capabilities.declarationProvider.isEnabled(),
                typeHierarchy = capabilities.typeHierarchyProvider.isEnabled(),
                callHierarchy = capabilities.callHierarchyProvider.isEnabled(),
                semanticTokens = capabilities.semanticTokensProvider
                    ?.takeIf { it.full.isEnabled() && it.legend != null }
                    ?.let {
                        // Built only when full-document tokens are enabled and a legend exists, so
                        // full is always true here and null legend entries are dropped.
                        SemanticTokensFeature(
                            tokenTypes = it.legend.tokenTypes?.filterNotNull() ?: emptyList(),
                            tokenModifiers = it.legend.tokenModifiers?.filterNotNull() ?: emptyList(),
                            full = true,
                        )
                    },
            )
        }

        // A provider counts as enabled when it carries options or is explicitly true.
        private fun <T : Any> Either<Boolean, T>?.isEnabled(): Boolean =
            this?.run { (isRight && right != null) || left == true } ?: false
    }
}
