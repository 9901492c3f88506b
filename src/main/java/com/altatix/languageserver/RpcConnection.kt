/*
 * Runs a JSON-RPC session with a language server over a pair of streams, with server calls going
 * out through a LanguageServer proxy and client methods answered by a local endpoint. Each
 * outgoing message passes through enqueue into a bounded channel that a single writer coroutine
 * drains. A reader coroutine feeds incoming messages to the remote endpoint. A semaphore caps
 * unanswered requests and is released as responses arrive. The first failure is latched once: it
 * completes onFailure, fails every tracked future and cancels the queue, and start must be called
 * before any traffic moves.
 */
package com.altatix.languageserver

import app.lsp.BoundedMessageProducer
import app.lsp.NotificationRouter
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Semaphore
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.MessageIssueException
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer
import org.eclipse.lsp4j.jsonrpc.messages.Message
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import org.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

class RpcConnection(
    private val scope: CoroutineScope,
    input: InputStream,
    output: OutputStream,
    client: LanguageClient,
    options: SessionOptions,
) {
  private val limits = options.limits

  // IO pool shared by every connection's reader and writer, bounded to 96 threads.
  companion object {
    val ioDispatcher = Dispatchers.IO.limitedParallelism(96)
  }

  /**
   * Holds either a message to write or a flush marker; because one coroutine drains the channel in
   * order, a marker's future completes only after every entry queued before it has been written.
   */
  private data class Outgoing(
      val message: Message? = null,
      val flushed: CompletableFuture<Unit>? = null,
  )

  // Wraps a completed result so that a null result is not mistaken for a timeout.
  private class Completed<T>(val value: T)

  /**
   * Holds only the first failure, since fail sets it with compareAndSet from null.
   */
  private val failureRef = AtomicReference<LanguageServerFailure?>()
  /**
   * Senders use trySend, so a full queue fails the connection instead of suspending the caller.
   */
  private val outgoing = Channel<Outgoing>(limits.maxQueuedMessages)
  private val pendingFutures = ConcurrentHashMap.newKeySet<CompletableFuture<*>>()
  /**
   * Ids of requests that hold a semaphore permit; removing the id on a response means a duplicate
   * response cannot release a second permit.
   */
  private val pendingRequestIds = ConcurrentHashMap.newKeySet<String>()
  private val requestSemaphore = Semaphore(limits.maxPendingRequests)
  val onFailure = CompletableDeferred<LanguageServerFailure>()

  private val jsonHandler: MessageJsonHandler
  private val localEndpoint: Endpoint
  private val remoteEndpoint: RemoteEndpoint
  private val serverProxy: LanguageServer
  private val inputProducer: BoundedMessageProducer
  private val outputConsumer: StreamMessageConsumer

  init {
    // Server and client methods, plus extensions that must not replace any of them.
    val methods =
        buildMap<String, JsonRpcMethod> {
          // Client methods are added after server methods, so a client method with the same name
          // wins, but extensions may not replace either kind.
          putAll(ServiceEndpoints.getSupportedMethods(LanguageServer::class.java))
          putAll(ServiceEndpoints.getSupportedMethods(client.javaClass))
          options.extensions.forEach { method ->
            require(!containsKey(method.methodName)) {
              "Extension cannot replace ${method.methodName}"
            }
            put(method.methodName, method)
          }
        }
    jsonHandler = MessageJsonHandler(methods)
    // With a notification handler, client notifications are routed through it.
    val endpoint = ServiceEndpoints.toEndpoint(client)
    localEndpoint =
        options.notifications?.let {
          NotificationRouter(
              endpoint,
              ServiceEndpoints.getSupportedMethods(client::class.java).keys,
              it,
          )
        } ?: endpoint
    remoteEndpoint =
        RemoteEndpoint(::enqueue, localEndpoint).also { it.setJsonHandler(jsonHandler) }
    serverProxy =
        ServiceEndpoints.toServiceObject(remoteEndpoint, LanguageServer::class.java)
    inputProducer =
        BoundedMessageProducer(
            input,
            jsonHandler,
            { message, issues ->
              onResponse(message)
              remoteEndpoint.handle(message, issues)
            },
            limits,
        )
    outputConsumer =
        object : StreamMessageConsumer(output, jsonHandler) {
          override fun getHeader(contentLength: Int): String {
            // A throw here aborts the write, and the writer loop turns it into a connection
            // failure.
            if (contentLength > limits.maxMessageBytes) {
              throw LanguageServerFailure(
                  LanguageServerFailure.Kind.LIMIT,
                  "Outgoing language-server message is too large",
              )
            }
            return super.getHeader(contentLength)
          }
        }
    // Lets the handler find the method of a pending request by id when it parses a response.
    jsonHandler.setMethodProvider(remoteEndpoint)
  }

  fun start() {
    scope.launch(ioDispatcher) {
      try {
        for (message in outgoing) {
          message.message?.let { value ->
            runInterruptible { outputConsumer.consume(value) }
          }
          message.flushed?.complete(Unit)
        }
      } catch (error: Exception) {
        fail(error)
      }
    }
    scope.launch(ioDispatcher) {
      try {
        runInterruptible {
          // listen returns only when the input ends, and that is reported as a TRANSPORT failure.
          inputProducer.listen { message ->
            onResponse(message)
            remoteEndpoint.consume(message)
          }
        }
        fail(
            LanguageServerFailure(
                LanguageServerFailure.Kind.TRANSPORT,
                "Language-server output ended",
            ),
        )
      } catch (error: Exception) {
        fail(error)
      }
    }
  }

  fun throwIfFailed() {
    failureRef.get()?.let { throw it }
  }

  fun notify(action: (LanguageServer) -> Unit) {
    // The check after the call reports a failure that enqueue raised while the message was being
    // sent.
    throwIfFailed()
    action(serverProxy)
    throwIfFailed()
  }

  fun <T> request(action: (LanguageServer) -> CompletableFuture<T>): CompletableFuture<T> {
    throwIfFailed()
    // Tracking lets fail complete this future exceptionally rather than leave the caller waiting.
    return track(action(serverProxy))
  }

  fun notify(method: String, params: Any?) {
    throwIfFailed()
    remoteEndpoint.notify(method, params)
    throwIfFailed()
  }

  fun request(method: JsonRpcMethod, params: Any?): CompletableFuture<Any?> {
    throwIfFailed()
    return track(remoteEndpoint.request(method.methodName, params))
  }

  /**
   * Maps the outcomes of a wait to failure kinds: a timeout becomes TIMEOUT, a server error
   * becomes REMOTE with its message cut to 1,000 characters, and a malformed reply becomes
   * PROTOCOL.
   */
  suspend fun <T> await(future: CompletableFuture<T>, timeout: Duration): T {
    try {
      // Resume on Dispatchers.Default rather than on the thread that completes the future.
      return withContext(Dispatchers.Default) {
        try {
          val completed =
              withTimeoutOrNull(timeout) { Completed(future.await()) }
                  ?: throw LanguageServerFailure(
                      LanguageServerFailure.Kind.TIMEOUT,
                      "Language-server request timed out",
                  )
          completed.value
        } catch (cause: ResponseErrorException) {
          val error = cause.responseError
          throw LanguageServerFailure(
              LanguageServerFailure.Kind.REMOTE,
              (error?.message ?: "Language server returned an error").take(1_000),
              cause,
              error?.code,
          )
        } catch (cause: MessageIssueException) {
          throw LanguageServerFailure(
              LanguageServerFailure.Kind.PROTOCOL,
              "Language server returned a reply that does not match the protocol",
              cause,
          )
        }
      }
    } finally {
      // Cancel the request if it is still pending when the wait ends.
      if (!future.isDone) future.cancel(true)
    }
  }

  suspend fun <T> requestAwait(
      timeout: Duration,
      action: (LanguageServer) -> CompletableFuture<T>,
  ): T = await(request(action), timeout)

  suspend fun flush() {
    throwIfFailed()
    // Tracked so that fail completes it; if the marker cannot be queued, fail makes the await
    // below throw instead of hang.
    val future = track(CompletableFuture<Unit>())
    if (!outgoing.trySend(Outgoing(flushed = future)).isSuccess) fail(queueFullError())
    future.await()
  }

  /**
   * A cause that is not already a LanguageServerFailure is wrapped as TRANSPORT, and only the
   * first call has any effect.
   */
  fun fail(cause: Throwable) {
    val failure =
        cause as? LanguageServerFailure
            ?: LanguageServerFailure(
                LanguageServerFailure.Kind.TRANSPORT,
                "Language-server connection failed",
                cause,
            )
    if (!failureRef.compareAndSet(null, failure)) return
    onFailure.complete(failure)
    // Futures waiting on responses or flushes throw the same failure, and cancelling the channel
    // afterwards stops the writer loop.
    pendingFutures.forEach { it.completeExceptionally(failure) }
    outgoing.cancel()
  }

  private fun onResponse(message: Message) {
    // remove returns true only for an id still pending, so only the first matching response
    // releases a permit.
    if (message is ResponseMessage && pendingRequestIds.remove(message.id)) {
      requestSemaphore.release()
    }
  }

  private fun <T> track(future: CompletableFuture<T>): CompletableFuture<T> {
    pendingFutures.add(future)
    future.whenComplete { _, _ -> pendingFutures.remove(future) }
    // A future tracked after fail has already swept the set is completed here, so it still fails.
    failureRef.get()?.let(future::completeExceptionally)
    return future
  }

  private fun enqueue(message: Message) {
    throwIfFailed()
    if (message is RequestMessage) {
      // For example, with maxPendingRequests of 2 and two requests still unanswered, a third
      // request fails the whole session, not only that call.
      if (!requestSemaphore.tryAcquire()) {
        val failure =
            LanguageServerFailure(
                LanguageServerFailure.Kind.LIMIT,
                "Too many unanswered language-server requests; restart the session",
            )
        fail(failure)
        throw failure
      }
      // The permit is taken before the message is queued, and the id is recorded so that the
      // response can release it.
      pendingRequestIds.add(message.id)
    }
    if (!outgoing.trySend(Outgoing(message)).isSuccess) {
      val failure = queueFullError()
      fail(failure)
      throw failure
    }
  }

  private fun queueFullError(): LanguageServerFailure =
      LanguageServerFailure(
          LanguageServerFailure.Kind.LIMIT,
          "Language-server output queue is full",
      )
}
