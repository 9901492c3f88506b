package app.lsp

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.NavigationTarget
import com.altatix.languageserver.Readiness
import com.altatix.languageserver.RpcConnection
import com.altatix.languageserver.ServerFeatures
import com.altatix.languageserver.SessionOptions
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

/** One live language-server process and its JSON-RPC, stderr, init, and shutdown state. */
internal class ServerSession private constructor(
  private val descriptor: ServerDescriptor,
  private val launcher: LanguageServerSession,
  private val rpc: RpcConnection,
  val features: ServerFeatures,
  private val readiness: MutableStateFlow<Readiness>,
  private val startedAt: TimeSource.Monotonic.ValueTimeMark,
) {
  fun checkAlive() =
    launcher.checkAlive()

  suspend fun whenReady(timeout: Duration, idle: Duration): Boolean =
    ReadyWithTimeout(timeout, idle, this).waitUntilReady()

  fun locationMapperFor(uri: Uri): (Either<List<Location>, List<LocationLink>>?) -> List<NavigationTarget>? {
    val mapper = LocationMapper(uri)
    return mapper::toTargets
  }

  suspend fun syncDocument(uri: Uri, languageId: String, version: Int, document: () -> String?) =
    DocumentSync(launcher, rpc, descriptor, this).sync(uri, languageId, version, document)

  suspend fun callHierarchyEdges(
    uri: Uri,
    item: CallHierarchyItem,
    outgoing: Boolean,
  ): List<NavigationTarget>? =
    CallHierarchyResolver(rpc, LocationMapper(uri), descriptor.identity.limits).expand(item, outgoing)

  suspend fun shutdown() =
    ShutdownCoroutine(this).shutdownServer()

  /** Start, send LSP initialization, and wrap the established connection in a usable session. */
  class Factory(private val descriptor: ServerDescriptor) {
    suspend fun start(
      bundlePath: Path,
      root: Path,
    ): AppResult<ServerSession> {
      // Without a launcher factory, no process is started.
      val factory = sessionLauncherFactory
        ?: return AppResult.Err(AppError.Internal("LSP session launcher is not configured"))
      // Emitters never suspend on this flow. When the 256 slots are full, the oldest events are
      // dropped.
      val outbound = MutableSharedFlow<LogrySseEvent<ServerEvent>>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
      )
      val readiness = MutableStateFlow(Readiness(busy = false))
      val failures = MutableSharedFlow<LanguageServerFailure>(extraBufferCapacity = 8)
      // Background work for this launcher runs on one IO thread at a time.
      val launcher = factory.open(
        request = LanguageServerLaunchRequest(
          binary = bundlePath,
          workingDirectory = root,
        ),
        background = Dispatchers.IO.limitedParallelism(1),
      )
      val connection = RpcConnection(
        inbound = outbound,
        readiness = readiness.asStateFlow(),
        failures = failures.asSharedFlow(),
        onStderr = launcher::appendStderr,
      )
      val options = LspInitializer.options(descriptor, root)
      // A timed-out initialization is turned into a failure, so it goes through the same cleanup
      // as other errors.
      val features = try {
        InitWithTimeout(options, connection).initializeWithTimeout()
          ?: throw LanguageServerFailure(LanguageServerFailure.Kind.TIMEOUT, "Language-server initialization timed out")
      } catch (error: LanguageServerFailure) {
        FailureHandler(launcher, error, connection).handleFailure()
        return AppResult.Err(error.toAppError())
      }
      // The start mark is taken after initialization, so the idle window does not include init
      // time.
      return AppResult.Ok(
        ServerSession(
          descriptor,
          launcher,
          connection,
          features,
          readiness,
          TimeSource.Monotonic.markNow(),
        ),
      )
    }
  }

  private class ReadyWithTimeout(
    private val timeout: Duration,
    private val idle: Duration,
    private val session: ServerSession,
  ) {
    /**
     * One timeout covers both the busy wait and the idle wait. The result is false only when that
     * timeout expires.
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
    suspend fun initializeWithTimeout(): ServerFeatures? =
      withTimeoutOrNull(options.limits.initTimeout) {
        FeatureRequest(connection, options).initializeServer()
      }

    private class FeatureRequest(private val connection: RpcConnection, private val options: SessionOptions) {
      suspend fun initializeServer(): ServerFeatures =
        LspInitializer.startSession(connection, options)
    }
  }

  private class ShutdownCoroutine(private val session: ServerSession) {
    suspend fun shutdownServer() {
      // The shutdown request is awaited before exit is sent, so exit is never sent ahead of the
      // shutdown reply. Exit is a notification, so completion is then detected by waiting for the
      // connection and the process.
      session.rpc.request { shutdownRequest(it) }.await()
      session.rpc.notify { exitRequest(it) }
      session.rpc.awaitDone()
      session.launcher.awaitExit()
    }

    private fun shutdownRequest(server: LanguageServer): CompletableFuture<Any> = server.shutdown()
    private fun exitRequest(server: LanguageServer) = server.exit()
  }

  private class RemainingIdleWait(private val idle: Duration, private val session: ServerSession) {
    suspend fun waitForReady(): Readiness {
      // Give the server what is left of the idle window to report busy before waiting for idle.
      val remaining = idle - session.startedAt.elapsedNow()
      if (remaining.isPositive()) {
        withTimeoutOrNull(remaining) { session.readiness.first { it.busy } }
      }
      // Readiness starts as not busy, so without the wait above this would return at once whenever
      // the server had not yet reported busy.
      return session.readiness.first { !it.busy }
    }
  }
}
