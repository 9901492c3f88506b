/*
 * Wraps one language-server process whose initialization has already succeeded and routes every
 * editor request through it. The companion start launches the process, attaches the JSON-RPC
 * connection, initializes within a time limit and marks the session ready. On failure it tears
 * everything down and adds the last stderr line to the error. Position and range requests share
 * one order: ready(), feature check, sync through DocumentSync, await with the request timeout,
 * then a staleness check that throws if the document changed meanwhile. commandLock keeps the
 * edits the client gathers tied to one command, and shutdownLock with NonCancellable makes
 * shutdown run to the end once.
 */
package app.lsp

import com.altatix.languageserver.CompletionAnswer
import com.altatix.languageserver.DocumentDiagnostics
import com.altatix.languageserver.DocumentEdits
import com.altatix.languageserver.DocumentInactiveRegions
import com.altatix.languageserver.HierarchyCall
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerFailure.Kind
import com.altatix.languageserver.NavigationResult
import com.altatix.languageserver.NavigationTarget
import com.altatix.languageserver.PreparedRename
import com.altatix.languageserver.Readiness
import com.altatix.languageserver.RpcConnection
import com.altatix.languageserver.SemanticToken
import com.altatix.languageserver.ServerFeatures
import com.altatix.languageserver.SessionOptions
import com.altatix.languageserver.SessionStatus
import com.altatix.languageserver.SessionStatus.Phase
import com.altatix.languageserver.WorkspacePlan
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DeclarationParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.InlineCompletionContext
import org.eclipse.lsp4j.InlineCompletionItem
import org.eclipse.lsp4j.InlineCompletionTriggerKind
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceContext
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpContext
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.TextDocumentContentParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.TypeHierarchySubtypesParams
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * One live language-server process and its JSON-RPC, stderr, init, and shutdown state.
 * Only created through start, which returns it only after initialization succeeded.
 */
internal class ServerSession private constructor(
  private val launcher: LanguageServerSession,
  private val rpc: RpcConnection,
  private val client: WorkspaceClient,
  val features: ServerFeatures,
  private val options: SessionOptions,
) {
  /**
   * ready(), notifyFilesChanged and flushDocument all read the phase from this flow.
   */
  val status: StateFlow<SessionStatus> = launcher.status
  /**
   * Position and range requests get their document identifier from here, and staleness checks ask
   * it whether a DocumentWrapper's version is still the latest.
   */
  private val documents = DocumentSync(rpc, features, options.limits)
  val uptime: Long
    get() = launcher.pid
  /**
   * Taken when the session object is built, which is only after initialization succeeded;
   * isStalled, awaitIdle and RemainingIdleWait measure their windows from this mark.
   */
  private val startedAt = TimeSource.Monotonic.markNow()
  val readiness: StateFlow<Readiness> = client.readiness
  val diagnosticEvents: SharedFlow<DocumentDiagnostics> = client.diagnosticEvents
  val inactiveRegionEvents: SharedFlow<DocumentInactiveRegions> = client.inactiveRegionEvents
  /**
   * Held by shutdown only, so a second concurrent call waits until the first has finished and then
   * only joins the process.
   */
  private val shutdownLock = Mutex()
  /**
   * Held by runCommand only; the public executeCommand does not take it.
   */
  private val commandLock = Mutex()

  /**
   * The document filter uses DocumentSync.isOpen, and closing a document drops its stored
   * diagnostics.
   */
  init {
    client.documentFilter = StringValidatorRef(documents)
    documents.setCloseListener(StringSinkRef(client))
  }

  /** Whether pulled diagnostics are available, whichever way the server offers them. */
  val pullProvider: Boolean
    get() = features.pullDiagnostics || client.hasDiagnosticRegistrations

  /**
   * Throws the connection's recorded failure, if any, without looking at the session phase as
   * ready() does.
   */
  fun checkAlive() =
    rpc.throwIfFailed()

  /**
   * Returns true once the server reports not busy after the idle window, false if that takes
   * longer than timeout. For example, with idle 2s and the session 0.5s old, it waits up to 1.5s
   * for a busy report and then for not-busy, all within timeout.
   */
  suspend fun whenReady(timeout: Duration, idle: Duration): Boolean =
    ReadyWithTimeout(timeout, idle, this).waitUntilReady()

  fun diagnosticsFor(uri: String) = client.diagnosticsFor(uri)
  fun inactiveRegionsFor(uri: String) = client.inactiveRegionsFor(uri)

  /**
   * ready() runs first, so a document is never synced to a closing or unready server.
   */
  suspend fun openDocument(uri: String, languageId: String, content: String): DocumentWrapper {
    ready()
    return documents.syncDocument(uri, languageId, content)
  }
  /**
   * No ready() check here, so this works on a closed session too.
   */
  suspend fun checkDocumentCurrent(document: DocumentWrapper) = documents.isCurrent(document)
  suspend fun readContent(uri: String) = documents.getText(uri)
  /**
   * Quietly does nothing when the map is empty or the session is not READY, instead of throwing as
   * ready() would.
   */
  fun notifyFilesChanged(files: Map<String, FileChangeType>) {
    if (files.isEmpty() || status.value.phase != Phase.READY) return
    try {
      // Each map entry becomes one FileEvent, so a URI appears at most once per notification.
      rpc.notify {
        it.workspaceService.didChangeWatchedFiles(
          DidChangeWatchedFilesParams(files.map { entry ->
            FileEvent(entry.key, entry.value)
          }),
        )
      }
    } catch (error: LanguageServerFailure) {
      // The notification is best effort; failures are ignored.
    }
  }
  /**
   * Like notifyFilesChanged, this is skipped quietly outside READY rather than throwing.
   */
  suspend fun flushDocument(uri: String) {
    if (status.value.phase != Phase.READY) return
    try {
      documents.closeDocument(uri)
    } catch (error: LanguageServerFailure) {
      // Failures while closing a document are ignored.
    }
  }

  /**
   * The label is used in both the unsupported and the stale-document messages, for example
   * "Language server does not support definition".
   */
  suspend fun findDefinition(document: DocumentWrapper, position: Position) = navigate(
    document,
    position,
    features.definition,
    "definition",
    EitherResolver(LocationMapper),
  ) { service, file, place -> service.definition(DefinitionParams(file, place)) }

  suspend fun findDeclaration(document: DocumentWrapper, position: Position) = navigate(
    document,
    position,
    features.declaration,
    "declaration",
    EitherResolver(LocationMapper),
  ) { service, file, place -> service.declaration(DeclarationParams(file, place)) }

  suspend fun findImplementations(document: DocumentWrapper, position: Position) = navigate(
    document,
    position,
    features.implementation,
    "implementation",
    EitherResolver(LocationMapper),
  ) { service, file, place -> service.implementation(ImplementationParams(file, place)) }

  /**
   * References use LocationListResolver because the answer is a plain list rather than an Either;
   * includeDeclaration goes through ReferenceContext.
   */
  suspend fun findReferences(document: DocumentWrapper, position: Position, includeDeclaration: Boolean) =
    navigate(
      document,
      position,
      features.references,
      "references",
      LocationListResolver(LocationMapper),
    ) { service, file, place ->
      service.references(ReferenceParams(file, place, ReferenceContext(includeDeclaration)))
    }

  suspend fun findTypeDefinition(document: DocumentWrapper, position: Position) = navigate(
    document,
    position,
    features.typeDefinition,
    "type definition",
    EitherResolver(LocationMapper),
  ) { service, file, place -> service.typeDefinition(TypeDefinitionParams(file, place)) }

  /**
   * A null answer becomes an empty list, and items that fromTypeHierarchyItem cannot convert are
   * dropped.
   */
  suspend fun typeHierarchyAt(document: DocumentWrapper, position: Position): List<HierarchyItem> =
    requestCompletable(
      document,
      position,
      features.typeHierarchy,
      "type hierarchy",
    ) { service, file, place ->
      service.prepareTypeHierarchy(TypeHierarchyPrepareParams(file, place))
    }.orEmpty().mapNotNull { HierarchyItem.fromTypeHierarchyItem(it) }

  /**
   * If asTypeHierarchyItem yields null, requestItem throws IllegalArgumentException "Not an item
   * of a type hierarchy", but only after the ready and support checks pass.
   */
  suspend fun typeSupertypes(item: HierarchyItem): List<HierarchyItem> = requestItem(
    item.asTypeHierarchyItem(),
    features.typeHierarchy,
    "type hierarchy",
  ) { service, value -> service.typeHierarchySupertypes(TypeHierarchySupertypesParams(value)) }
    .orEmpty()
    .mapNotNull(HierarchyItem::fromTypeHierarchyItem)

  suspend fun typeSubtypes(item: HierarchyItem): List<HierarchyItem> = requestItem(
    item.asTypeHierarchyItem(),
    features.typeHierarchy,
    "type hierarchy",
  ) { service, value -> service.typeHierarchySubtypes(TypeHierarchySubtypesParams(value)) }
    .orEmpty()
    .mapNotNull(HierarchyItem::fromTypeHierarchyItem)

  /**
   * Follows the same pattern as typeHierarchyAt, using call-hierarchy items and the callHierarchy
   * feature flag.
   */
  suspend fun callHierarchyAt(document: DocumentWrapper, position: Position): List<HierarchyItem> =
    requestCompletable(
      document,
      position,
      features.callHierarchy,
      "call hierarchy",
    ) { service, file, place ->
      service.prepareCallHierarchy(CallHierarchyPrepareParams(file, place))
    }.orEmpty().mapNotNull { HierarchyItem.fromCallHierarchyItem(it) }

  /**
   * Calls whose caller cannot be converted are dropped, and null ranges are removed from each
   * call.
   */
  suspend fun incomingCalls(item: HierarchyItem): List<HierarchyCall> = requestItem(
    item.asCallHierarchyItem(),
    features.callHierarchy,
    "call hierarchy",
  ) { service, value -> service.callHierarchyIncomingCalls(CallHierarchyIncomingCallsParams(value)) }
    .orEmpty()
    .mapNotNull { call ->
      HierarchyItem.fromCallHierarchyItem(call?.from)?.let {
        // call is known to be non-null here, because fromCallHierarchyItem got a non-null result
        // from call?.from.
        HierarchyCall(it, call.fromRanges.orEmpty().filterNotNull())
      }
    }

  suspend fun outgoingCalls(item: HierarchyItem): List<HierarchyCall> = requestItem(
    item.asCallHierarchyItem(),
    features.callHierarchy,
    "call hierarchy",
  ) { service, value -> service.callHierarchyOutgoingCalls(CallHierarchyOutgoingCallsParams(value)) }
    .orEmpty()
    .mapNotNull { call ->
      HierarchyItem.fromCallHierarchyItem(call?.to)?.let {
        // The ranges still come from fromRanges, which in an LSP outgoing call are positions in
        // the queried item, not in the callee.
        HierarchyCall(it, call.fromRanges.orEmpty().filterNotNull())
      }
    }

  /**
   * Support here means the server offered any completion provider; the answer may be a bare list
   * or a CompletionList.
   */
  suspend fun complete(
    document: DocumentWrapper,
    position: Position,
    context: CompletionContext,
  ): CompletionAnswer = requestCompletable(
    document,
    position,
    features.completion != null,
    "completion",
  ) { service, file, place -> service.completion(CompletionParams(file, place, context)) }
    .let {
      // A null answer still gives an answer stamped with the URI and version the request was made
      // for, so callers can match it to their document.
      if (it == null) {
        CompletionAnswer(document.uri, document.version, emptyList(), false)
      } else if (it.isLeft) {
        // The bare-list form carries no incomplete flag, so it is reported as complete.
        CompletionAnswer(
          document.uri,
          document.version,
          it.left.orEmpty().filterNotNull(),
          false,
        )
      } else {
        // The answer is marked incomplete only when the CompletionList explicitly says so; a
        // missing flag counts as complete.
        CompletionAnswer(
          document.uri,
          document.version,
          it.right?.items.orEmpty().filterNotNull(),
          it.right?.isIncomplete == true,
        )
      }
    }

  suspend fun resolveCompletion(item: CompletionItem): CompletionItem {
    ready()
    // The item is returned unchanged when the server offers no resolve or answers null; no
    // document sync happens, so there is no staleness check.
    if (features.completion?.resolve != true) return item
    return rpc.requestAwait(options.limits.requestTimeout) { it.textDocumentService.resolveCompletionItem(item) }
      ?: item
  }

  suspend fun inlineCompletions(
    document: DocumentWrapper,
    position: Position,
    explicit: Boolean,
    formatting: FormattingOptions,
  ): List<InlineCompletionItem> {
    // An explicit request maps to Invoked and any other request to Automatic.
    val context = InlineCompletionContext(
      if (explicit) InlineCompletionTriggerKind.Invoked else InlineCompletionTriggerKind.Automatic,
    )
    // The params carry a versioned identifier built from the synced identifier's URI and the
    // caller's document version, not the plain identifier.
    return requestCompletable(
      document,
      position,
      features.inlineCompletion,
      "inline completion",
    ) { service, file, place ->
      service.inlineCompletion(
        FormattedInlineCompletionParams(
          VersionedTextDocumentIdentifier(file.uri, document.version),
          place,
          context,
          formatting,
        ),
      )
    }.let { value ->
      if (value == null) emptyList()
      else if (value.isLeft) value.left.orEmpty().filterNotNull()
      else value.right?.items.orEmpty().filterNotNull()
    }
  }

  /**
   * Returns null when the server answers null, rather than an empty value.
   */
  suspend fun signatureHelp(
    document: DocumentWrapper,
    position: Position,
    context: SignatureHelpContext,
  ): SignatureHelp? = requestCompletable(
    document,
    position,
    features.signatureHelp != null,
    "signature help",
  ) { service, file, place -> service.signatureHelp(SignatureHelpParams(file, place, context)) }

  suspend fun hover(document: DocumentWrapper, position: Position): Hover? = requestCompletable(
    document,
    position,
    features.hover,
    "hover",
  ) { service, file, place -> service.hover(HoverParams(file, place)) }

  /**
   * A null answer and null entries both collapse to an empty list.
   */
  suspend fun documentHighlights(document: DocumentWrapper, position: Position): List<DocumentHighlight> =
    requestCompletable(
      document,
      position,
      features.documentHighlight,
      "document highlight",
    ) { service, file, place -> service.documentHighlight(DocumentHighlightParams(file, place)) }
      .orEmpty()
      .filterNotNull()

  /**
   * Range requests go through documents.requestRange instead of requestCompletable, so the ready,
   * support and staleness checks are repeated inline here.
   */
  suspend fun inlayHints(document: DocumentWrapper, range: Range): List<InlayHint> {
    ready()
    if (!features.inlayHint) unsupported("inlay hints")
    return documents.requestRange(document, range) { identifier ->
      rpc.request { it.textDocumentService.inlayHint(InlayHintParams(identifier, range)) }
    }.let { rpc.await(it, options.limits.requestTimeout) }
      .also {
        // Checked after the await, so hints computed for an older text are thrown away instead of
        // being returned.
        if (!documents.isCurrent(document)) {
          throw LanguageServerFailure(
            Kind.STALE_DOCUMENT,
            "Document changed while its inlay hints were read",
          )
        }
      }
      .orEmpty()
      .filterNotNull()
  }

  suspend fun semanticTokens(document: DocumentWrapper): List<SemanticToken> {
    ready()
    // Only a provider that offers full-document tokens counts; a range-only provider is reported
    // as unsupported. The schema is kept for decoding.
    val schema = features.semanticTokens?.takeIf { it.full } ?: unsupported("semantic tokens")
    // A null answer or null data gives an empty token list.
    val tokens = documents.requestRange(document, null) {
      rpc.request { service -> service.textDocumentService.semanticTokensFull(SemanticTokensParams(it)) }
    }.let { rpc.await(it, options.limits.requestTimeout) }?.data.orEmpty().filterNotNull()
    if (!documents.isCurrent(document)) {
      throw LanguageServerFailure(
        Kind.STALE_DOCUMENT,
        "Document changed while its semantic tokens were read",
      )
    }
    // Decoding happens only after the staleness check, so stale tokens are never decoded.
    return SemanticTokenDecoder.decodeSemanticTokens(tokens, schema)
  }

  /**
   * Returns an empty list for a null report and the items of a full report. It returns null for
   * the other report form, so callers can tell an empty result apart from that form.
   */
  suspend fun diagnostics(document: DocumentWrapper): List<Diagnostic>? {
    ready()
    // pullProvider also counts diagnostic registrations made dynamically, not only the capability
    // from initialize.
    if (!pullProvider) unsupported("diagnostics on request")
    val report = documents.requestRange(document, null) {
      rpc.request { service -> service.textDocumentService.diagnostic(DocumentDiagnosticParams(it)) }
    }.let { rpc.await(it, options.limits.requestTimeout) }
      .also {
        if (!documents.isCurrent(document)) {
          throw LanguageServerFailure(
            Kind.STALE_DOCUMENT,
            "Document changed while its diagnostics were read",
          )
        }
      }
    return if (report == null) emptyList()
    else if (report.isLeft) report.left?.items.orEmpty().filterNotNull()
    else null
  }

  /**
   * Commands are always kept, but a code action is kept only if it is non-null and not disabled,
   * so disabled actions never reach the caller.
   */
  suspend fun codeActions(
    document: DocumentWrapper,
    range: Range,
    diagnostics: List<Diagnostic> = emptyList(),
    only: List<String>? = null,
  ): List<Either<Command, CodeAction>> {
    ready()
    if (features.codeActions == null) unsupported("code actions")
    return documents.requestRange(document, range) {
      rpc.request { service ->
        service.textDocumentService.codeAction(
          CodeActionParams(it, range, CodeActionContext(diagnostics, only)),
        )
      }
    }.let { rpc.await(it, options.limits.requestTimeout) }.also {
      if (!documents.isCurrent(document)) {
        throw LanguageServerFailure(
          Kind.STALE_DOCUMENT,
          "Document changed while its code actions were listed",
        )
      }
    }.orEmpty().filterNotNull().filter { it.isLeft || (it.right != null && it.right.disabled == null) }
  }

  suspend fun applyCodeAction(action: Either<Command, CodeAction>): List<DocumentEdits> {
    ready()
    // A bare command with no listed name fails as unsupported, because runCommand returns null for
    // it.
    if (action.isLeft) {
      val command = action.left
      return runCommand(command) ?: unsupported("the command ${command.command}")
    }
    var value = action.right
    // Resolve is tried only when the action has no edit and the server offers resolve; a null
    // resolve answer keeps the original action.
    if (value.edit == null && features.codeActions?.resolve == true) {
      value = rpc.requestAwait(options.limits.requestTimeout) {
        it.textDocumentService.resolveCodeAction(value)
      } ?: value
    }
    val edits = value.edit?.let { WorkspaceEditConverter.toDocumentEdits(it) }.orEmpty()
    val command = value.command
    // Worked cases: an edit plus an unlisted command returns just the edit's changes; no edit plus
    // an unlisted command throws UNSUPPORTED; a listed command adds the edits gathered while it
    // ran.
    return edits + if (command == null) emptyList() else runCommand(command) ?: run {
      if (value.edit == null) unsupported("the command ${command.command}") else emptyList()
    }
  }

  suspend fun prepareRename(document: DocumentWrapper, position: Position): PreparedRename? {
    ready()
    val renaming = features.rename ?: unsupported("rename")
    // Without prepare support, only the position is validated locally, and the null range and
    // placeholder mean the default rename behaviour.
    if (!renaming.prepare) {
      documents.checkPosition(document, position)
      return PreparedRename(null, null)
    }
    // The support argument is true because rename support was already checked above.
    val result = requestCompletable(
      document,
      position,
      true,
      "rename check",
    ) { service, file, place -> service.prepareRename(PrepareRenameParams(file, place)) }
    // The three-way answer is a bare range, a range with a placeholder, or a default-behaviour
    // flag; any other answer means rename is not possible here and gives null.
    return when {
      result == null -> null
      result.isFirst -> PreparedRename(result.first, null)
      result.isSecond -> result.second?.let { PreparedRename(it.range, it.placeholder) }
      result.third?.isDefaultBehavior == true -> PreparedRename(null, null)
      else -> null
    }
  }

  /**
   * A null edit from the server gives WorkspacePlan.EMPTY rather than null.
   */
  suspend fun planRename(document: DocumentWrapper, position: Position, newName: String): WorkspacePlan =
    requestCompletable(
      document,
      position,
      features.rename != null,
      "rename",
    ) { service, file, place ->
      service.rename(RenameParams(file, place, newName))
    }?.let { WorkspaceEditConverter.buildWorkspacePlan(it) } ?: WorkspacePlan.EMPTY

  /**
   * The lock keeps one command's edit collection from overlapping another's. Edits the server
   * sends while the command runs are gathered by the client and returned. The collector is drained
   * on failure too, so leftover edits never end up in a later command's result. Returns null when
   * the server does not list the command.
   */
  private suspend fun runCommand(command: Command): List<DocumentEdits>? {
    // An unlisted command returns before taking the lock, so it never waits on another command.
    if (command.command !in features.commands) return null
    return commandLock.withLock {
      // Clearing first keeps edits left over from outside any command out of this result.
      client.resetPendingEdits()
      try {
        // The command's own return value is thrown away; only the edits the server pushed while it
        // ran are returned.
        rpc.requestAwait(options.limits.requestTimeout) {
          it.workspaceService.executeCommand(
            ExecuteCommandParams(command.command, command.arguments.orEmpty()),
          )
        }
      } catch (cause: Throwable) {
        client.drainPendingEdits()
        throw cause
      }
      // Each gathered workspace edit is converted and the results are flattened into one list.
      client.drainPendingEdits().flatMap(WorkspaceEditConverter::toDocumentEdits)
    }
  }

  /** True while the server reports work, or until [stalledAfter] has passed since the session started. */
  fun isStalled(stalledAfter: Duration) =
    readiness.value.busy || (stalledAfter - startedAt.elapsedNow()).isPositive()

  /**
   * Runs on Dispatchers.Default. It first sleeps out what is left of grace since the session
   * started, then waits for a not-busy report, all within timeout. For example, with grace 3s at
   * 1s elapsed it sleeps 2s; if timeout is 1s it returns false.
   */
  suspend fun awaitIdle(grace: Duration, timeout: Duration): Boolean =
    withContext(Dispatchers.Default) {
      withTimeoutOrNull(timeout) {
        val remaining = grace - startedAt.elapsedNow()
        if (remaining.isPositive()) delay(remaining)
        readiness.first { !it.busy }
        true
      } ?: false
    }

  /** @throws LanguageServerFailure if the server has no such scheme. */
  suspend fun fetchDocumentContent(uri: String): String {
    ready()
    // The scheme is the text before the first colon, for example "untitled" for "untitled:Notes".
    val scheme = uri.substringBefore(':', "")
    if (scheme !in features.contentSchemes) unsupported("documents of $scheme:")
    // A null answer or null text becomes a REMOTE failure rather than an empty string.
    return rpc
      .requestAwait(options.limits.requestTimeout) {
        it.workspaceService.textDocumentContent(TextDocumentContentParams(uri))
      }
      ?.text
      ?: throw LanguageServerFailure(
        Kind.REMOTE,
        "Language server returned no content for $uri",
      )
  }

  /** @throws LanguageServerFailure if the server lists no such [command]. */
  suspend fun executeCommand(
    command: String,
    arguments: List<Any?> = emptyList(),
    timeout: Duration = options.limits.requestTimeout,
  ): Any? {
    ready()
    // Unlike runCommand, this takes no lock, gathers no edits and returns the server's raw result,
    // with a timeout the caller can change.
    if (command !in features.commands) unsupported("command $command")
    return rpc.requestAwait(timeout) { it.workspaceService.executeCommand(ExecuteCommandParams(command, arguments)) }
  }

  /** Sends a notification without checking [method] against [SessionOptions.extensions]. */
  fun notifyServer(method: String, params: Any?) {
    // ready() still throws here when the session is closed or not ready.
    ready()
    rpc.notify(method, params)
  }

  /** @throws LanguageServerFailure if [method] was not contributed through [SessionOptions.extensions]. */
  suspend fun <R> callExtension(
    method: JsonRpcMethod,
    params: Any?,
    timeout: Duration = options.limits.requestTimeout,
  ): R? {
    ready()
    // Only request entries count; an extension registered as a notification with the same method
    // name does not allow a call.
    if (options.extensions.none {
      it.methodName == method.methodName && !it.isNotification
    }
    ) {
      unsupported("extension ${method.methodName}")
    }
    return rpc.await(rpc.request(method, params), timeout) as R?
  }

  /** Sends a request at one position of [document]; fails if the document changed before the answer arrived. */
  private suspend fun <T> requestCompletable(
    document: DocumentWrapper,
    position: Position,
    supported: Boolean,
    label: String,
    dispatch: (TextDocumentService, TextDocumentIdentifier, Position) -> CompletableFuture<T?>,
  ): T? {
    // Support is checked after ready(), so a closed session reports closed even for unsupported
    // features.
    ready()
    if (!supported) unsupported(label)
    // DocumentSync supplies the identifier and position that are sent, and the dispatch lambda
    // picks the LSP method.
    val future = documents.request(document, position) { identifier, place ->
      rpc.request { dispatch(it.textDocumentService, identifier, place) }
    }
    return rpc.await(future, options.limits.requestTimeout).also {
      // The check runs after the await, so any answer that arrives after the document changed is
      // thrown away, including a null answer.
      if (!documents.isCurrent(document)) {
        throw LanguageServerFailure(
          Kind.STALE_DOCUMENT,
          "Document changed while the $label was resolving",
        )
      }
    }
  }

  /** Navigation requests at one position; [decode] turns the answer into targets. */
  private suspend fun <T> navigate(
    document: DocumentWrapper,
    position: Position,
    supported: Boolean,
    label: String,
    decode: (T?) -> List<NavigationTarget>,
    dispatch: (TextDocumentService, TextDocumentIdentifier, Position) -> CompletableFuture<T?>,
  ): NavigationResult {
    // URI and version are read before the request, so the result is stamped with the version it
    // was asked about; the staleness check makes sure that version is still current.
    val uri = document.uri
    val version = document.version
    val raw = requestCompletable(document, position, supported, label, dispatch)
    return NavigationResult(uri, version, decode(raw))
  }

  /** Requests about a hierarchy item rather than a document position. */
  private suspend fun <I, T> requestItem(
    item: I?,
    supported: Boolean,
    label: String,
    dispatch: (TextDocumentService, I) -> CompletableFuture<T?>,
  ): T? {
    // Items are not tied to a synced document version, so there is no document sync and no
    // staleness check here.
    ready()
    if (!supported) unsupported(label)
    requireNotNull(item) { "Not an item of a $label" }
    return rpc.requestAwait(options.limits.requestTimeout) { dispatch(it.textDocumentService, item) }
  }

  /** Throws unless the session is ready to send requests. */
  private fun ready() {
    // Closing and closed phases are checked before rpc.throwIfFailed so a session being shut down
    // always reports "closed". Any other phase that is not READY fails afterwards as "not ready".
    if (status.value.phase == Phase.CLOSING || status.value.phase == Phase.CLOSED) {
      // Closing and closed phases both report CLOSED before any connection failure is looked at.
      throw LanguageServerFailure(Kind.CLOSED, "Language-server session is closed")
    }
    rpc.throwIfFailed()
    if (status.value.phase != Phase.READY) {
      throw LanguageServerFailure(Kind.CLOSED, "Language-server session is not ready")
    }
  }

  /**
   * Returns Nothing, so it can stand on the right of an elvis operator or end an if branch.
   */
  private fun unsupported(feature: String): Nothing =
    throw LanguageServerFailure(
      Kind.UNSUPPORTED,
      "Language server does not support $feature",
    )

  /** Shuts the server down and waits for its process. */
  suspend fun shutdown() {
    // NonCancellable lets the shutdown exchange and the process wait finish even when the caller
    // is cancelled. shutdownLock makes concurrent shutdown calls run one after another.
    withContext(NonCancellable + Dispatchers.Default) {
      shutdownLock.withLock {
        // When beginShutdown declines, this call sends nothing and only waits for the process to
        // end.
        if (!launcher.beginShutdown()) {
          launcher.join()
          return@withLock
        }
        try {
          // The outer timeout covers both the shutdown request and the exit notification; the
          // inner one limits the request alone.
          withTimeout(options.limits.shutdownTimeout) {
            rpc.requestAwait(options.limits.shutdownTimeout) { it.shutdown() }
            rpc.notify("exit", null)
          }
        } catch (cause: Exception) {
          // An existing LanguageServerFailure is kept as it is; a timeout becomes TIMEOUT and any
          // other exception becomes TRANSPORT.
          val failure = cause as? LanguageServerFailure ?: LanguageServerFailure(
            if (cause is TimeoutCancellationException) Kind.TIMEOUT else Kind.TRANSPORT,
            "Language-server shutdown required process termination",
            cause,
          )
          launcher.fail(failure)
        } finally {
          // Runs on both the graceful and the failed path: the connection is always failed with
          // CLOSED and the process is always joined.
          rpc.fail(LanguageServerFailure(Kind.CLOSED, "Language-server session closed"))
          launcher.join()
        }
      }
    }
  }

  private class ReadyWithTimeout(
    private val timeout: Duration,
    private val idle: Duration,
    private val session: ServerSession,
  ) {
    /**
     * Returns false when timeout expires before the inner wait completes, and true otherwise.
     */
    suspend fun waitUntilReady(): Boolean =
      withTimeoutOrNull(timeout) {
        RemainingIdleWait(idle, session).waitForReady()
      } != null
  }

  private class FailureHandler(
    private val launcher: LanguageServerSession,
    private val failure: LanguageServerFailure,
    private val connection: RpcConnection,
  ) {
    /**
     * The launcher is failed before the connection, and the join comes last so the process has
     * ended when start rethrows.
     */
    suspend fun handleFailure() {
      launcher.fail(failure)
      connection.fail(failure)
      launcher.join()
    }
  }

  private class InitWithTimeout(
    private val options: SessionOptions,
    private val connection: RpcConnection,
  ) {
    /**
     * Returns null on timeout; start turns that null into a TIMEOUT failure.
     */
    suspend fun initializeWithTimeout(): ServerFeatures? =
      withTimeoutOrNull(options.limits.initializeTimeout) {
        FeatureRequest(connection, options).initializeServer()
      }

    private class FeatureRequest(private val connection: RpcConnection, private val options: SessionOptions) {
      suspend fun initializeServer(): ServerFeatures =
        LspInitializer.startSession(connection, options)
    }
  }

  private class RemainingIdleWait(private val idle: Duration, private val session: ServerSession) {
    suspend fun waitForReady(): Readiness {
      // Give the server what is left of the idle window to report busy before waiting for idle.
      val remaining = idle - session.startedAt.elapsedNow()
      if (remaining.isPositive()) {
        // A timeout here is ignored, and the code goes on to the idle wait.
        withTimeoutOrNull(remaining) { session.readiness.first { it.busy } }
      }
      // The StateFlow's current value counts, so this returns at once if the server is not busy
      // now.
      return session.readiness.first { !it.busy }
    }
  }

  companion object {
    suspend fun start(scope: CoroutineScope, options: SessionOptions): ServerSession {
      // A cancelled scope throws here, before any process is launched.
      scope.coroutineContext.ensureActive()
      // Later changes the caller makes to its options do not reach the session.
      val snapshot = options.copyForOwner()
      val launcher = LanguageServerSession.launch(
        scope,
        snapshot.command,
        snapshot.limits.retainedOutputCharacters,
      )
      val client = WorkspaceClient(snapshot, launcher::appendStderr)
      // If the connection cannot be built, the launcher is shut down and the error is rethrown as
      // it is, without stderr details.
      val rpc = try {
        RpcConnection(launcher.scope, launcher.stdoutStream, launcher.stdinStream, client, snapshot)
          .also(launcher::attach)
      } catch (cause: Throwable) {
        LanguageServerSession.shutdown(launcher)
        throw cause
      }
      // On success, start returns from inside the try; on failure the caught exception becomes
      // initFailure.
      val initFailure = try {
        rpc.start()
        // initialize must be answered before initialized is sent. Features come from the
        // initialize response only.
        // A timed-out initialization is turned into a failure, so it goes through the same cleanup
        // as other errors.
        val features = withContext(Dispatchers.Default) {
          InitWithTimeout(snapshot, rpc).initializeWithTimeout()
            ?: throw LanguageServerFailure(Kind.TIMEOUT, "Language-server initialization timed out")
        }
        // Catches a connection failure recorded during initialization even when initialize itself
        // got an answer.
        rpc.throwIfFailed()
        // A launcher that refuses the READY mark means shutdown or failure began during init,
        // which is reported as CLOSED.
        if (!launcher.markReady()) {
          throw LanguageServerFailure(Kind.CLOSED, "Language-server initialization was interrupted")
        }
        return ServerSession(launcher, rpc, client, features, snapshot)
      } catch (cause: Exception) {
        cause
      }
      // Other exceptions, including CancellationException, are wrapped as INITIALIZE so cleanup
      // gets a LanguageServerFailure.
      val failure = initFailure as? LanguageServerFailure ?: LanguageServerFailure(
        Kind.INITIALIZE,
        "Could not initialize the language server",
        initFailure,
      )
      // NonCancellable lets the cleanup finish even when start's caller was cancelled; that
      // cancellation is rethrown next.
      withContext(NonCancellable) { FailureHandler(launcher, failure, rpc).handleFailure() }
      if (initFailure is CancellationException) throw initFailure
      val stderr = launcher.stderrText.value
      // The tail is the last non-blank stderr line, trimmed and cut to 300 characters.
      val tail = stderr.lineSequence().lastOrNull { it.isNotBlank() }?.trim()?.take(300)
      // Blank stderr gives the failure unchanged. A new tail is appended, for example
      // "Language-server initialization timed out: missing config". A tail already in the message
      // leaves the message as is, with stderr attached.
      throw when {
        stderr.isBlank() -> failure
        tail != null && !failure.message.orEmpty().contains(tail) -> LanguageServerFailure(
          failure.kind,
          "${failure.message}: $tail",
          failure.cause ?: failure,
          failure.code,
          stderr,
        )
        else -> LanguageServerFailure(
          failure.kind,
          failure.message.orEmpty(),
          failure.cause ?: failure,
          failure.code,
          stderr,
        )
      }
    }

    /** Detaches caller-owned mutable fields not covered by SessionOptions.copy. */
    private fun SessionOptions.copyForOwner() = copy(
      command = command.copy(
        arguments = command.arguments.toList(),
        environment = command.environment.toMap(),
      ),
      folders = folders.map { WorkspaceFolder(it.uri, it.name) },
      settings = settings.mapValues { it.value.copyJsonValue()!! },
      extensions = extensions.toList(),
    )

    /**
     * Maps and lists are rebuilt recursively so nested settings are not shared with the caller;
     * other values are kept as they are.
     */
    private fun Any?.copyJsonValue(): Any? {
      return when (this) {
        is Map<*, *> -> entries.associate { it.key to it.value.copyJsonValue() }
        is List<*> -> map { it.copyJsonValue() }
        else -> this
      }
    }
  }
}
