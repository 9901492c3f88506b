package app.lsp

import com.altatix.languageserver.DocumentDiagnostics
import com.altatix.languageserver.DocumentInactiveRegions
import com.altatix.languageserver.InactiveLineRange
import com.altatix.languageserver.Readiness
import com.altatix.languageserver.SessionOptions
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentContentRefreshParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.services.JsonNotification
import org.eclipse.lsp4j.services.LanguageClient

/**
 * The client side of a language-server session: it turns the server's progress and status reports
 * into [readiness], passes on diagnostics and inactive regions, serves configuration from the
 * session's settings, and accepts workspace edits only while a fix is pending.
 */
internal class WorkspaceClient(
    private val options: SessionOptions,
    private val logSink: (String) -> Unit,
) : LanguageClient {

    /**
     * One map holds three kinds of key: "progress:<token>", LANGUAGE_STATUS and IMPORT_STATE. The
     * server counts as indexing while any entry is present.
     */
    private val progressTitles = ConcurrentHashMap<String, String>()

    /**
     * Written by notification handlers and read in updateReadiness, which may run on other
     * threads.
     */
    @Volatile
    private var problem: String? = null

    private val importLogs = BuildFailureReporter()
    /**
     * Stays IDLE until the first status, progress or import notification recomputes it.
     */
    private val readinessState = MutableStateFlow(Readiness.IDLE)

    /** The server's readiness, derived from [progressTitles] and [problem]. */
    val readiness: StateFlow<Readiness> = readinessState.asStateFlow()

    /** Every record [publishDiagnostics] builds, whether or not it is kept for a document. */
    private val diagnosticsFlow = MutableSharedFlow<DocumentDiagnostics>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Each file's diagnostics as they arrive - not only the ones whose document is kept, so a
     * record the [documentDiagnostics] store discards still reaches a consumer that listens here.
     */
    val diagnosticEvents: SharedFlow<DocumentDiagnostics> = diagnosticsFlow.asSharedFlow()

    /**
     * One signal per notification, whether or not its record survives the [documentFilter] into the
     * [documentInactiveRegions] store.
     */
    private val inactiveRegionsFlow = MutableSharedFlow<DocumentInactiveRegions>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Each file's inactive regions as each notification delivers them. */
    val inactiveRegionEvents: SharedFlow<DocumentInactiveRegions> =
        inactiveRegionsFlow.asSharedFlow()

    /** The server's diagnostics, kept only for a document the [documentFilter] names. */
    private val documentDiagnostics = ConcurrentHashMap<String, DocumentDiagnostics>()

    /** Inactive regions, kept under the same filter as [documentDiagnostics]. */
    private val documentInactiveRegions = ConcurrentHashMap<String, DocumentInactiveRegions>()

    /**
     * Names the documents whose diagnostics and inactive regions are kept. It rejects everything
     * until it is replaced.
     */
    @Volatile
    var documentFilter: (String) -> Boolean = { _ -> false }

    /** The edits collected while a fix is pending - null the rest of the time, when applyEdit refuses. */
    private val pendingEdits = AtomicReference<ConcurrentLinkedQueue<WorkspaceEdit>?>(null)

    /** Arms the applyEdit callback; [drainPendingEdits] disarms it. */
    fun resetPendingEdits() {
        // Replaces any queue that is still armed, so edits that were never drained are discarded.
        pendingEdits.set(ConcurrentLinkedQueue())
    }

    /** The fix's edits, taking them and disarming the callback. */
    fun drainPendingEdits(): List<WorkspaceEdit> = pendingEdits.getAndSet(null).orEmpty().toList()

    /** Ids of the server's `textDocument/diagnostic` registrations. */
    private val diagnosticRegistrations = ConcurrentHashMap.newKeySet<String>()

    /**
     * True while at least one pull-diagnostics registration has not been unregistered.
     */
    val hasDiagnosticRegistrations: Boolean get() = diagnosticRegistrations.isNotEmpty()

    override fun registerCapability(params: RegistrationParams): CompletableFuture<Void> {
        // A null list or null entries are skipped, and only textDocument/diagnostic registrations
        // with an id are tracked.
        for (registration in params.registrations.orEmpty().filterNotNull()) {
            if (registration.method == "textDocument/diagnostic") {
                registration.id?.let(diagnosticRegistrations::add)
            }
        }
        return CompletableFuture.completedFuture(null)
    }

    override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void> {
        for (registration in params.unregisterations.orEmpty().filterNotNull()) {
            if (registration.method == "textDocument/diagnostic") {
                registration.id?.let(diagnosticRegistrations::remove)
            }
        }
        return CompletableFuture.completedFuture(null)
    }

    @Suppress("EmptyFunctionBlock")
    override fun telemetryEvent(data: Any?) {
    }

    override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
        val uri = diagnostics.uri ?: return
        val record = DocumentDiagnostics(
            uri,
            diagnostics.version,
            diagnostics.diagnostics.orEmpty().filterNotNull(),
        )
        if (documentFilter(uri)) {
            documentDiagnostics[uri] = record
            // Asked again: a document dropped by the filter meanwhile keeps nothing.
            if (!documentFilter(uri)) documentDiagnostics.remove(uri, record)
        }
        // Emitted whether or not the filter kept the record. With DROP_OLDEST, tryEmit never fails
        // or suspends: a slow collector loses the oldest of 256 buffered records, and with no
        // collector the record is simply not delivered.
        diagnosticsFlow.tryEmit(record)
    }

    /** Diagnostics kept for a file, or `null` when none are kept. */
    fun diagnosticsFor(uri: String): DocumentDiagnostics? = documentDiagnostics[uri]

    /** Inactive regions kept for a file, or `null` when none are kept. */
    fun inactiveRegionsFor(uri: String): DocumentInactiveRegions? = documentInactiveRegions[uri]

    /** Drops what is kept for a document. */
    fun clearDocument(uri: String) {
        // A later notification for a document the filter still accepts stores it again.
        documentDiagnostics.remove(uri)
        documentInactiveRegions.remove(uri)
    }

    override fun showMessage(messageParams: MessageParams) {
        logSink(messageParams.message + "\n")
    }

    override fun logMessage(message: MessageParams) {
        logSink(message.message + "\n")
    }

    /**
     * Completing with null means no action was chosen.
     */
    override fun showMessageRequest(
        requestParams: ShowMessageRequestParams,
    ): CompletableFuture<MessageActionItem> = CompletableFuture.completedFuture(null)

    override fun applyEdit(params: ApplyWorkspaceEditParams): CompletableFuture<ApplyWorkspaceEditResponse> {
        val queue = pendingEdits.get()
        val edit = params.edit
        // A request with a null edit is refused even while a fix is pending.
        if (queue != null && edit != null) {
            queue.add(edit)
            return CompletableFuture.completedFuture(ApplyWorkspaceEditResponse(true))
        }
        return CompletableFuture.completedFuture(
            ApplyWorkspaceEditResponse(false)
                .apply { failureReason = "This client applies an edit only for a fix its user chose" },
        )
    }

    override fun showDocument(
        params: ShowDocumentParams,
    ): CompletableFuture<ShowDocumentResult> = CompletableFuture.completedFuture(ShowDocumentResult(false))

    override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> =
        CompletableFuture.completedFuture(options.folders)

    override fun configuration(params: ConfigurationParams): CompletableFuture<List<Any?>> =
        CompletableFuture.completedFuture(
            params.items.orEmpty().map { lookupSetting(it?.section) },
        )

    // A dotted section walks nested maps; anything below a missing or non-map node is null.
    private fun lookupSetting(section: String?): Any? {
        if (section.isNullOrEmpty()) return options.settings
        // For example, "java.home" yields settings["java"]["home"].
        return section.split('.').fold<String, Any?>(options.settings) { node, segment ->
            (node as? Map<*, *>)?.get(segment)
        }
    }

    override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> =
        CompletableFuture.completedFuture(null)

    @Suppress("EmptyFunctionBlock")
    override fun logTrace(params: LogTraceParams) {
    }

    override fun refreshSemanticTokens(): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

    override fun refreshCodeLenses(): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

    override fun refreshInlayHints(): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

    override fun refreshInlineValues(): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

    override fun refreshDiagnostics(): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

    override fun refreshFoldingRanges(): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

    override fun refreshTextDocumentContent(
        params: TextDocumentContentRefreshParams,
    ): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

    override fun notifyProgress(params: ProgressParams) {
        // The "progress:" prefix keeps a server token from colliding with the LANGUAGE_STATUS or
        // IMPORT_STATE keys. A null token is ignored. Report values and anything other than Begin
        // or End return early, so readiness is not recomputed for them.
        val token = params.token?.get()?.toString()?.let { "progress:$it" } ?: return
        when (val work = params.value?.left) {
            is WorkDoneProgressBegin -> progressTitles[token] = work.title.orEmpty()
            is WorkDoneProgressEnd -> progressTitles.remove(token)
            else -> return
        }
        updateReadiness()
    }

    @JsonNotification("language/status")
    fun languageStatus(report: ErrorDetails?) {
        // A null report becomes "", which falls to else. Unknown types return without recomputing
        // readiness.
        when (report?.type.orEmpty()) {
            "ProjectStatus" ->
                problem = if (report?.message == "WARNING") UNRESOLVED_PROJECT
                else null
            "Started" -> progressTitles.remove(LANGUAGE_STATUS)
            "Error" -> {
                progressTitles.remove(LANGUAGE_STATUS)
                // A blank error message falls back to UNRESOLVED_PROJECT.
                problem = report?.message?.takeIf(String::isNotBlank) ?: UNRESOLVED_PROJECT
            }
            "ServiceReady" -> progressTitles.remove(LANGUAGE_STATUS)
            "Starting" ->
                progressTitles[LANGUAGE_STATUS] = report?.message.orEmpty()
                    .let(::formatStatusMessage)
            else -> return
        }
        updateReadiness()
    }

    /** Hands the server's build-import log to [importLogs]. */
    @JsonNotification("intellij/importLog")
    fun importLog(params: Any?) {
        importLogs.onEvent(params)
    }

    /**
     * A failed or cancelled import always leaves [problem] set; a finished one only when its import
     * log reports a failure.
     */
    @JsonNotification("intellij/workspaceImportState")
    fun workspaceImportState(params: Any?) {
        // A missing or unknown phase changes nothing and does not recompute readiness.
        when (JsonFieldReader.getString(params, "phase")) {
            "IN_PROGRESS" -> {
                progressTitles[IMPORT_STATE] =
                    JsonFieldReader.getString(params, "message")?.takeIf(String::isNotBlank)
                        ?: BUILD_IMPORT_TITLE
                updateReadiness()
            }
            "FINISHED" -> {
                progressTitles.remove(IMPORT_STATE)
                // A null answer from importLogs clears the problem left by an earlier failed
                // import.
                problem = importLogs.buildFailureMessage(params)
                updateReadiness()
            }
            "CANCELLED", "FAILED" -> {
                progressTitles.remove(IMPORT_STATE)
                // The import log's own failure message takes precedence over the notification's
                // message.
                problem = importLogs.buildFailureMessage(params)
                    ?: JsonFieldReader.getString(params, "message")
                        ?.takeIf(String::isNotBlank)
                    ?: UNRESOLVED_PROJECT
                updateReadiness()
            }
        }
    }

    /** Accepted and ignored. */
    @Suppress("EmptyFunctionBlock")
    @JsonNotification("intellij/ready-for-test")
    fun readyForTest(params: Any?) {
    }

    /**
     * The inactive regions for a file. The server's 0-based line ranges become 1-based ones here,
     * the end never before the start.
     */
    @JsonNotification("textDocument/inactiveRegions")
    fun inactiveRegionsNotification(params: DocumentRegions?) {
        val uri = params?.textDocument?.uri ?: return
        val regions = DocumentInactiveRegions(
            uri,
            params.regions.orEmpty().mapNotNull { range ->
                val start = range.start?.line ?: return@mapNotNull null
                // A missing end means a single line, and an end before the start is raised to it.
                // For example, 0-based 4..2 becomes 1-based 5..5, and 0..3 becomes 1..4.
                val end = maxOf(start, range.end?.line ?: start)
                InactiveLineRange(start + 1, end + 1)
            },
        )
        if (documentFilter(uri)) {
            documentInactiveRegions[uri] = regions
            // Asked again: a document dropped by the filter meanwhile keeps nothing.
            if (!documentFilter(uri)) documentInactiveRegions.remove(uri, regions)
        }
        // Emitted even when the filter rejected the document, as with diagnostics.
        inactiveRegionsFlow.tryEmit(regions)
    }

    private fun updateReadiness() {
        // ConcurrentHashMap iterates in no arrival order, so task is some non-blank title, not
        // necessarily the latest one. If every title is blank, task is null while busy stays
        // true.
        val titles = progressTitles.values.toList()
        readinessState.value = if (titles.isNotEmpty()) {
            Readiness(
                busy = true,
                task = titles.firstOrNull { title -> title.isNotBlank() },
                problem = problem,
            )
        } else {
            // Once no work is running, a recorded problem is still reported.
            Readiness(busy = false, problem = problem)
        }
    }

    // A leading percentage moves to the end, after the text that follows the last " - ".
    private fun formatStatusMessage(message: String): String {
        // For example, "45% Loading - Indexing files..." gives percent "45" and phase "Indexing
        // files", so the result is "Indexing files (45%)".
        val percent = percentPattern.find(message)?.groupValues?.get(1)
        // When there is no " - ", substringAfterLast keeps the whole text, so only the percentage,
        // the surrounding blanks and the trailing dots or ellipsis are removed.
        val phase = percentPattern.replace(message, "")
            .substringAfterLast(" - ").trim().trimEnd('.', '…')
        return if (percent == null) phase else "$phase ($percent%)"
    }

    private companion object {
        // A leading percentage; group 1 holds its number.
        val percentPattern = Regex("""^\s*(\d{1,3})%\s*""")

        const val LANGUAGE_STATUS = "language/status"
        const val IMPORT_STATE = "intellij/workspaceImportState"
        const val BUILD_IMPORT_TITLE = "Importing the build"
        const val UNRESOLVED_PROJECT =
            "The build was not imported whole: what the server could not resolve is shown on the build file."
    }
}
