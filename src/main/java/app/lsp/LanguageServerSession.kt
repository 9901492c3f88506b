package app.lsp

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.RpcConnection
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionStatus
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await

/**
 * Supervises exactly one language-server process and its RPC connection.
 *
 * Each instance owns a single child process and one supervised scope that is parented to the
 * given scope. The stderr drain and the exit watcher run in that scope.
 *
 * Lifecycle is reported through [status]:
 *
 * ```
 * INITIALIZING -> READY -> CLOSING -> CLOSED
 *        \          \
 *         \          +-> FAILED
 *          +----------> FAILED
 * ```
 *
 * A session that already failed is not moved to CLOSING by [beginShutdown].
 */
class LanguageServerSession private constructor(
    private val process: Process,
    scope: CoroutineScope,
    private val tailLength: Int
) {
    /**
     * Being a SupervisorJob, a failing child does not cancel its siblings, while cancelling the
     * parent scope still cancels this session. The given scope must contain a Job, or this throws.
     */
    private val job = SupervisorJob(scope.coroutineContext.job)

    /** Owns the stderr drain and every coroutine attached to this process. */
    val scope: CoroutineScope = CoroutineScope(scope.coroutineContext + job)

    private val statusFlow = MutableStateFlow(SessionStatus(SessionStatus.Phase.INITIALIZING))

    val status: StateFlow<SessionStatus> = statusFlow.asStateFlow()

    private val stderrFlow = MutableStateFlow("")

    /** Bounded diagnostic tail of the child's stderr. */
    val stderrText: StateFlow<String> = stderrFlow.asStateFlow()

    /** OS process id of the supervised child. */
    val pid: Long get() = process.pid()

    /** The child's stdout. */
    val stdoutStream: InputStream get() = process.inputStream

    /** The child's stdin. */
    val stdinStream: OutputStream get() = process.outputStream

    /**
     * Appends [text] to the stderr tail, keeping only the most recent [tailLength] characters.
     * Non-blocking and safe to call from any thread; the stderr job funnels every chunk through
     * here in arrival order.
     */
    fun appendStderr(text: String) {
        while (true) {
            val current = stderrFlow.value
            // Trimming the chunk first keeps a huge chunk from building a long string. For
            // example, with tailLength 4, current "abcd" and text "ef", next is "cdef".
            val next = (current + text.takeLast(tailLength)).takeLast(tailLength)
            // The value is swapped only if no other thread changed it since it was read; otherwise
            // the loop retries with the newer tail.
            if (stderrFlow.compareAndSet(current, next)) return
        }
    }

    /**
     * Attaches the already-built connection to this session: reflects its outcome in [status],
     * drains stderr, and closes [connection] when the process exits.
     */
    fun attach(connection: RpcConnection) {
        // Reflects the connection's outcome and tears the session down once it ends.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                // Because the launch is UNDISPATCHED, this coroutine reaches this await before
                // attach returns. Cancelling the scope interrupts the await and runs the teardown
                // below.
                val failure = connection.onFailure.await()
                // A deliberate shutdown already set CLOSING, which stays; otherwise the session
                // has failed.
                statusFlow.update {
                    if (it.phase == SessionStatus.Phase.CLOSING) {
                        it
                    } else {
                        SessionStatus(SessionStatus.Phase.FAILED, failure)
                    }
                }
            } finally {
                withContext(NonCancellable) {
                    // Teardown must run even when the scope is cancelled.
                    connection.fail(
                        LanguageServerFailure(
                            LanguageServerFailure.Kind.CLOSED,
                            "Language-server session ended"
                        )
                    )
                    // The connection is terminated before the process is killed, so pending
                    // requests fail with CLOSED rather than with whatever a dying process
                    // produces.
                    terminateGracefully()
                    statusFlow.update {
                        // FAILED is kept so its failure stays visible. Every other phase, CLOSING
                        // included, ends as CLOSED and carries any failure recorded by fail().
                        if (it.phase == SessionStatus.Phase.FAILED) {
                            it
                        } else {
                            SessionStatus(SessionStatus.Phase.CLOSED, it.failure)
                        }
                    }
                    // Cancels the stderr drain and the exit watcher along with the rest of the scope.
                    scope.cancel()
                }
            }
        }

        // Drains the child's stderr into the bounded tail.
        scope.launch(RpcConnection.ioDispatcher) {
            try {
                // Cancellation interrupts the blocked reading thread.
                runInterruptible {
                    process.errorStream.bufferedReader().use { reader ->
                        val buffer = CharArray(2048)
                        while (true) {
                            val read = reader.read(buffer)
                            // read returns -1 once the child closes stderr, ending the drain.
                            if (read < 0) break
                            appendStderr(String(buffer, 0, read))
                        }
                    }
                }
            } catch (_: Exception) {
                // Stderr is best-effort diagnostics.
            }
        }

        // Process death must close the connection, so every pending request fails instead of
        // hanging.
        scope.launch {
            try {
                // exitValue is safe here because onExit completes only after the process has
                // ended.
                val exitCode = process.onExit().await().exitValue()
                // A death after beginShutdown or teardown counts as deliberate.
                val closing = status.value.phase == SessionStatus.Phase.CLOSING ||
                    status.value.phase == SessionStatus.Phase.CLOSED
                // A death we caused is a clean CLOSED, not a failure: pending requests still fail
                // (kind CLOSED) but nothing is surfaced as a transport error.
                connection.fail(
                    if (closing) {
                        LanguageServerFailure(
                            LanguageServerFailure.Kind.CLOSED,
                            "Language-server session closed"
                        )
                    } else {
                        LanguageServerFailure(
                            LanguageServerFailure.Kind.TRANSPORT,
                            "Language server exited ($exitCode)"
                        )
                    }
                )
            } catch (_: CancellationException) {
                // Shutdown cancels this watcher along with the rest of the session scope.
            }
        }
    }

    /**
     * Advances INITIALIZING to READY only; a session in any other phase is left untouched.
     * Returns whether the phase advanced.
     */
    fun markReady(): Boolean =
        statusFlow.compareAndSet(
            SessionStatus(SessionStatus.Phase.INITIALIZING),
            SessionStatus(SessionStatus.Phase.READY)
        )

    /**
     * Moves the session to CLOSING. Only an in-flight session (INITIALIZING or READY) transitions
     * to CLOSING; any other phase, such as FAILED, is left untouched. Returns whether a shutdown
     * was initiated.
     */
    fun beginShutdown(): Boolean {
        var initiated = false
        statusFlow.update {
            when (it.phase) {
                SessionStatus.Phase.INITIALIZING,
                SessionStatus.Phase.READY -> {
                    initiated = true
                    SessionStatus(SessionStatus.Phase.CLOSING)
                }

                else -> {
                    // update may run this lambda more than once; resetting here keeps a true from
                    // a discarded attempt from leaking into the result.
                    initiated = false
                    it
                }
            }
        }
        return initiated
    }

    /**
     * Fails the session with [failure]. Moves to FAILED unless a deliberate shutdown is already in
     * progress, so a failure arising while closing keeps the CLOSING phase and records the failure.
     */
    fun fail(failure: LanguageServerFailure) {
        statusFlow.update {
            // copy keeps any other fields of the current status unchanged.
            it.copy(
                if (it.phase == SessionStatus.Phase.CLOSING) SessionStatus.Phase.CLOSING
                else SessionStatus.Phase.FAILED,
                failure
            )
        }
    }

    /** Suspends until the supervised process exits. */
    suspend fun awaitExit() {
        process.onExit().await()
    }

    /** Completes when this session's job has finished. */
    suspend fun join() {
        job.join()
    }

    private suspend fun terminateGracefully() {
        runInterruptible(Dispatchers.IO) { killDescendants() }
        // Escalates from destroy to destroyForcibly after one second, then waits one more second.
        // The process can still be alive after both waits.
        if (withTimeoutOrNull(1.seconds) { process.onExit().await() } == null) {
            runInterruptible(Dispatchers.IO) { forceKill() }
            withTimeoutOrNull(1.seconds) { process.onExit().await() }
        }
        // Closing the pipes unblocks the stderr drain and the connection writer.
        runInterruptible(Dispatchers.IO) { closeStreams() }
    }

    private fun killDescendants() {
        // Descendants are killed before the parent while they are still listed under it. A failure
        // while enumerating them is ignored, so the parent is still destroyed.
        runCatching {
            process.descendants().use { descendants ->
                descendants.forEach(ProcessHandle::destroyForcibly)
            }
        }
        if (process.isAlive) process.destroy()
    }

    private fun forceKill() = process.destroyForcibly()

    private fun closeStreams() {
        // Each close is guarded separately, so one failure does not skip the others.
        runCatching { process.outputStream.close() }
        runCatching { process.inputStream.close() }
        runCatching { process.errorStream.close() }
    }

    companion object Launcher {
        /**
         * Launches [command] as an owned, supervised process whose session lives in [scope].
         *
         * The factory does not start any RPC reader or writer coroutine. Fails with a START
         * failure when the working directory is missing or the process cannot be started.
         */
        suspend fun launch(
            scope: CoroutineScope,
            command: ServerCommand,
            tailLength: Int
        ): LanguageServerSession {
            // Starting a process blocks, so it runs on the IO dispatcher and can be interrupted by
            // cancellation.
            val process = runInterruptible(Dispatchers.IO) { startProcess(command) }
            return LanguageServerSession(process, scope, tailLength)
        }

        /**
         * Force-kills [session]'s process, waits briefly for it to exit and cancels its scope,
         * even when the caller is cancelled.
         */
        suspend fun shutdown(session: LanguageServerSession) {
            withContext(NonCancellable) {
                // Unlike the graceful path, descendants are not killed and streams are not closed
                // here. Cancelling the scope afterwards runs the attach teardown, if attach was
                // called.
                runInterruptible(Dispatchers.IO) { session.process.destroyForcibly() }
                withTimeoutOrNull(1.seconds) { session.process.onExit().await() }
                session.scope.cancel()
            }
        }

        private fun startProcess(command: ServerCommand): Process {
            // Checked up front so a missing directory reports a START failure with a clear message
            // instead of an IOException.
            if (!Files.isDirectory(command.directory)) {
                throw LanguageServerFailure(
                    LanguageServerFailure.Kind.START,
                    "Language-server working directory does not exist"
                )
            }
            return try {
                ProcessBuilder(command.arguments)
                    .directory(command.directory.toFile())
                    .apply { environment().putAll(command.environment) }
                    .start()
            } catch (cause: IOException) {
                throw LanguageServerFailure(
                    LanguageServerFailure.Kind.START,
                    "Could not start the language server: ${cause.message}",
                    cause
                )
            }
        }
    }
}
