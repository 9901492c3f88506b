/*
 * Performs the client half of the Language Server Protocol handshake and returns the server's
 * features. startSession sends an initialize request whose parameters come from
 * buildInitializeParams, and it refuses the server unless the reply settles on UTF-16 positions.
 * It then sends the initialized notification and, after it, the session settings. The private
 * lists at the bottom (markup kinds, code action kinds, semantic token types and modifiers) are
 * shared by several capability entries. Apart from the process id, folders, root and
 * initialization options, the advertised capabilities are fixed.
 */
package app.lsp

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.RpcConnection
import com.altatix.languageserver.ServerFeatures
import com.altatix.languageserver.SessionOptions
import org.eclipse.lsp4j.CallHierarchyCapabilities
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ClientInfo
import org.eclipse.lsp4j.CodeActionCapabilities
import org.eclipse.lsp4j.CodeActionKindCapabilities
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities
import org.eclipse.lsp4j.CompletionCapabilities
import org.eclipse.lsp4j.CompletionItemCapabilities
import org.eclipse.lsp4j.CompletionItemInsertTextModeSupportCapabilities
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CompletionItemKindCapabilities
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities
import org.eclipse.lsp4j.CompletionItemTag
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities
import org.eclipse.lsp4j.DeclarationCapabilities
import org.eclipse.lsp4j.DefinitionCapabilities
import org.eclipse.lsp4j.DiagnosticCapabilities
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.DiagnosticsTagSupport
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities
import org.eclipse.lsp4j.DocumentHighlightCapabilities
import org.eclipse.lsp4j.GeneralClientCapabilities
import org.eclipse.lsp4j.HoverCapabilities
import org.eclipse.lsp4j.ImplementationCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.InlayHintCapabilities
import org.eclipse.lsp4j.InlineCompletionCapabilities
import org.eclipse.lsp4j.InsertTextMode
import org.eclipse.lsp4j.ParameterInformationCapabilities
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities
import org.eclipse.lsp4j.ReferencesCapabilities
import org.eclipse.lsp4j.RenameCapabilities
import org.eclipse.lsp4j.SemanticTokensCapabilities
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests
import org.eclipse.lsp4j.SignatureHelpCapabilities
import org.eclipse.lsp4j.SignatureInformationCapabilities
import org.eclipse.lsp4j.SynchronizationCapabilities
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentContentCapabilities
import org.eclipse.lsp4j.TypeDefinitionCapabilities
import org.eclipse.lsp4j.TypeHierarchyCapabilities
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceEditCapabilities

object LspInitializer {

    /**
     * Suspends until the initialize reply arrives or options.limits.initializeTimeout runs out.
     * Features are returned only after both notifications are flushed, so any request a caller
     * sends later is written after them.
     */
    suspend fun startSession(connection: RpcConnection, options: SessionOptions): ServerFeatures {
        // The parameters are built inside the lambda, so each call gets a fresh InitializeParams.
        // A null reply becomes a LanguageServerFailure of kind INITIALIZE.
        val response = connection.requestAwait(options.limits.initializeTimeout) { server ->
            server.initialize(buildInitializeParams(options))
        } ?: throw LanguageServerFailure(LanguageServerFailure.Kind.INITIALIZE, "Language server returned no initialization result")

        // Features come only from the server's reply capabilities, not from what this client
        // offered.
        val features = ServerFeatures.fromCapabilities(response.capabilities)
        // The client offers only "utf-16" in buildInitializeParams. The check is an exact string
        // compare, so any other value, including a different spelling such as "UTF-16", throws
        // UNSUPPORTED.
        if (features.positionEncoding != "utf-16") {
            throw LanguageServerFailure(LanguageServerFailure.Kind.UNSUPPORTED, "Language server selected unsupported position encoding: ${features.positionEncoding}")
        }

        // The protocol expects initialized after the initialize reply and before other client
        // notifications, so it is sent ahead of the settings push.
        connection.notify { server -> server.initialized(InitializedParams()) }
        // Pushes options.settings as a didChangeConfiguration notification without waiting for any
        // answer.
        connection.notify { server ->
            server.workspaceService.didChangeConfiguration(
                DidChangeConfigurationParams(options.settings)
            )
        }

        // Returns once `initialized` and the settings push are written to the server.
        connection.flush()
        return features
    }

    private fun buildInitializeParams(options: SessionOptions): InitializeParams {
        return InitializeParams().apply {
            // The protocol field is an integer, so the JVM's long process id is narrowed with
            // toInt.
            processId = ProcessHandle.current().pid().toInt()
            clientInfo = ClientInfo("wtfcode")
            workspaceFolders = options.folders
            // Fills the older single-root field with the first folder's uri for servers that still
            // read it; it is null when there are no folders.
            rootUri = options.folders.firstOrNull()?.uri
            initializationOptions = options.initializationOptions
            capabilities = ClientCapabilities().apply {
                general = GeneralClientCapabilities().apply {
                    // This is the only encoding offered, which is what makes the check in
                    // startSession hold for a compliant server.
                    positionEncodings = listOf("utf-16")
                }
                window = WindowClientCapabilities().apply {
                    // Lets the server create progress tokens and report long-running work to the
                    // client.
                    workDoneProgress = true
                }
                // Built on the subclass declared below, which carries an extra inactive-regions
                // map beside the standard fields.
                textDocument = InactiveRegionsTextDocumentCapabilities().apply {
                    definition = DefinitionCapabilities().apply {
                        // Dynamic registration is turned off for most features, so the server must
                        // declare them statically in its initialize reply.
                        dynamicRegistration = false
                        // linkSupport lets the server answer with location links that carry both
                        // origin and target ranges.
                        linkSupport = true
                    }
                    declaration = DeclarationCapabilities().apply {
                        dynamicRegistration = false
                        linkSupport = true
                    }
                    implementation = ImplementationCapabilities().apply {
                        dynamicRegistration = false
                        linkSupport = true
                    }
                    references = ReferencesCapabilities().apply {
                        dynamicRegistration = false
                    }
                    typeDefinition = TypeDefinitionCapabilities().apply {
                        dynamicRegistration = false
                        linkSupport = true
                    }
                    // The single boolean in these constructors is dynamicRegistration, so each of
                    // these features is declared statically.
                    typeHierarchy = TypeHierarchyCapabilities(false)
                    callHierarchy = CallHierarchyCapabilities(false)
                    synchronization = SynchronizationCapabilities().apply {
                        dynamicRegistration = false
                    }
                    completion = CompletionCapabilities().apply {
                        dynamicRegistration = false
                        contextSupport = true
                        // Items that set no insert text mode of their own get their indentation
                        // adjusted to the cursor line.
                        insertTextMode = InsertTextMode.AdjustIndentation
                        // Accepts every CompletionItemKind value the library defines.
                        completionItemKind = CompletionItemKindCapabilities(CompletionItemKind.entries)
                        completionItem = CompletionItemCapabilities().apply {
                            snippetSupport = true
                            // Items may carry separate insert and replace ranges, and the client
                            // picks one of them when accepting.
                            insertReplaceSupport = true
                            labelDetailsSupport = true
                            deprecatedSupport = true
                            preselectSupport = true
                            tagSupport = CompletionItemTagSupportCapabilities(listOf(CompletionItemTag.Deprecated))
                            documentationFormat = MarkupKinds
                            insertTextModeSupport = CompletionItemInsertTextModeSupportCapabilities(
                                listOf(InsertTextMode.AsIs, InsertTextMode.AdjustIndentation)
                            )
                            // The server may leave these three properties off the initial list and
                            // fill them in on a completion resolve request.
                            resolveSupport = CompletionItemResolveSupportCapabilities(
                                listOf("documentation", "detail", "additionalTextEdits")
                            )
                        }
                    }
                    signatureHelp = SignatureHelpCapabilities().apply {
                        dynamicRegistration = false
                        contextSupport = true
                        signatureInformation = SignatureInformationCapabilities(MarkupKinds).apply {
                            // The true flag is labelOffsetSupport: parameter labels may be start
                            // and end offsets into the signature label instead of substrings.
                            parameterInformation = ParameterInformationCapabilities(true)
                            activeParameterSupport = true
                        }
                    }
                    // Markup kinds are listed in preference order, so markdown is preferred over
                    // plaintext.
                    hover = HoverCapabilities(MarkupKinds, false)
                    documentHighlight = DocumentHighlightCapabilities(false)
                    inlayHint = InlayHintCapabilities(false)
                    // Only whole-document token requests are offered, with no range or delta
                    // requests. Tokens must use the relative format, must not overlap and must
                    // stay on one line. augmentsSyntaxTokens says they are layered on top of the
                    // client's own highlighting.
                    semanticTokens = SemanticTokensCapabilities(
                        false,
                        SemanticTokensClientCapabilitiesRequests().apply {
                            setFull(true)
                        },
                        SemanticTokenTypes,
                        SemanticTokenModifiers,
                        listOf("relative"),
                    ).apply {
                        overlappingTokenSupport = false
                        multilineTokenSupport = false
                        augmentsSyntaxTokens = true
                    }
                    inlineCompletion = InlineCompletionCapabilities(false)
                    rename = RenameCapabilities().apply {
                        dynamicRegistration = false
                        prepareSupport = true
                        // When prepareRename asks for default behaviour, the client takes the
                        // identifier at the cursor as the rename range.
                        prepareSupportDefaultBehavior = PrepareSupportDefaultBehavior.Identifier
                    }
                    publishDiagnostics = PublishDiagnosticsCapabilities().apply {
                        // With versionSupport, diagnostics carry the document version they were
                        // computed for, so diagnostics for an older version can be told apart.
                        versionSupport = true
                        relatedInformation = false
                        // dataSupport keeps each diagnostic's data field so it goes back to the
                        // server in code action requests.
                        dataSupport = true
                        setTagSupport(DiagnosticsTagSupport(
                            listOf(DiagnosticTag.Unnecessary, DiagnosticTag.Deprecated)
                        ))
                    }
                    diagnostic = DiagnosticCapabilities().apply {
                        dynamicRegistration = false
                        relatedDocumentSupport = false
                    }
                    codeAction = CodeActionCapabilities().apply {
                        dynamicRegistration = false
                        isPreferredSupport = true
                        disabledSupport = true
                        dataSupport = true
                        // The server may leave out a code action's edit and supply it only when
                        // the action is resolved.
                        resolveSupport = CodeActionResolveSupportCapabilities(listOf("edit"))
                        // Code actions come back as literals whose kinds are drawn from
                        // CodeActionKinds.
                        codeActionLiteralSupport = CodeActionLiteralSupportCapabilities(
                            CodeActionKindCapabilities(CodeActionKinds)
                        )
                    }
                }
                workspace = WorkspaceClientCapabilities().apply {
                    // The server may also pull settings with workspace/configuration, in addition
                    // to the push made in startSession.
                    configuration = true
                    workspaceFolders = true
                    applyEdit = true
                    workspaceEdit = WorkspaceEditCapabilities().apply {
                        documentChanges = true
                        // Workspace edits may create, rename and delete files as well as change
                        // text.
                        resourceOperations = listOf("create", "rename", "delete")
                        // Transactional handling means a workspace edit is applied in full or not
                        // at all.
                        failureHandling = "transactional"
                    }
                    textDocumentContent = TextDocumentContentCapabilities(false)
                    // Here true is dynamicRegistration, so the server may register file watchers
                    // after startup.
                    didChangeWatchedFiles = DidChangeWatchedFilesCapabilities(true)
                }
            }
        }
    }

    // Text document capabilities that additionally advertise support for inactive-region notifications.
    private class InactiveRegionsTextDocumentCapabilities : TextDocumentClientCapabilities() {
        /**
         * A fixed one-entry map, created once for each instance of the subclass.
         */
        val inactiveRegionsCapabilities: Map<String, Boolean> = mapOf("inactiveRegions" to true)
    }

    /**
     * A dotted kind such as "refactor.extract" is a sub-kind of its prefix "refactor".
     */
    private val CodeActionKinds = listOf(
        "quickfix",
        "refactor",
        "refactor.extract",
        "refactor.inline",
        "refactor.rewrite",
        "source",
        "source.organizeImports",
        "source.fixAll",
    )

    private val MarkupKinds = listOf("markdown", "plaintext")

    /**
     * These are the token types the client understands. The numeric token indices come from the
     * legend in the server's reply, not from the order of this list.
     */
    private val SemanticTokenTypes = listOf(
        "namespace",
        "type",
        "class",
        "enum",
        "interface",
        "struct",
        "object",
        "typeParameter",
        "parameter",
        "variable",
        "property",
        "enumMember",
        "event",
        "function",
        "method",
        "macro",
        "keyword",
        "modifier",
        "comment",
        "string",
        "number",
        "regexp",
        "operator",
        "decorator",
    )

    /**
     * Token modifiers travel as bit flags whose positions the server's legend sets, so only
     * membership in this list matters.
     */
    private val SemanticTokenModifiers = listOf(
        "declaration",
        "definition",
        "readonly",
        "static",
        "deprecated",
        "abstract",
        "async",
        "modification",
        "documentation",
        "defaultLibrary",
    )
}
