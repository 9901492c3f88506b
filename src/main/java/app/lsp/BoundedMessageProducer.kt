/*
 * Reads Content-Length framed messages from a stream while capping header size and body length,
 * and turns parse errors, a closed stream and null messages into LanguageServerFailure. Every read
 * goes through one LimitedInputStream, which counts bytes against maxHeaderBytes while in header
 * mode. handleMessage switches it to body mode, lets the base class parse the body, drains the
 * body bytes left unread, then resets it to header mode for the next message.
 */
package app.lsp

import com.altatix.languageserver.LanguageServerFailure
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.MessageIssueHandler
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageProducer
import org.eclipse.lsp4j.jsonrpc.messages.Message
import java.io.FilterInputStream
import java.io.InputStream
import kotlin.math.min

/**
 * Message producer that enforces header and message size limits and reports read errors
 * and a closed stream as LanguageServerFailure.
 */
class BoundedMessageProducer private constructor(
    private val input: LimitedInputStream,
    jsonHandler: MessageJsonHandler,
    issueHandler: MessageIssueHandler,
    private val limits: SessionLimits,
) : StreamMessageProducer(input, jsonHandler, issueHandler) {
    private companion object {
        /**
         * Rejects a null message with a PROTOCOL failure, so callback passed to listen only
         * receives non-null messages.
         */
        fun deliver(consumer: MessageConsumer, message: Message?) {
            consumer.consume(
                message
                    ?: throw LanguageServerFailure(
                        LanguageServerFailure.Kind.PROTOCOL,
                        "Expected a language-server message",
                    ),
            )
        }
    }

    /**
     * Wraps the raw stream once, so the base class and this class share the same counting stream.
     */
    constructor(
        stream: InputStream,
        jsonHandler: MessageJsonHandler,
        issueHandler: MessageIssueHandler,
        limits: SessionLimits,
    ) : this(
        LimitedInputStream(stream, limits.maxHeaderBytes),
        jsonHandler,
        issueHandler,
        limits,
    )

    override fun listen(callback: MessageConsumer) {
        super.listen { message -> deliver(callback, message) }
    }

    override fun parseHeader(line: String, headers: Headers) {
        super.parseHeader(line, headers)
        // Checked after every header line; e.g. with maxMessageBytes 1000, a Content-Length of
        // 1001 throws LIMIT before any body byte is read.
        if (headers.contentLength > limits.maxMessageBytes) {
            throw LanguageServerFailure(
                LanguageServerFailure.Kind.LIMIT,
                "Language-server message exceeds ${limits.maxMessageBytes} bytes",
            )
        }
    }

    override fun handleMessage(stream: InputStream, headers: Headers): Boolean {
        // Body bytes must not count toward the header limit, and drain relies on bodyBytesRead
        // counting them.
        input.setInHeader(false)
        return try {
            // Skip any body bytes the parser left unread so the next header starts cleanly.
            super.handleMessage(stream, headers).also { input.drain(headers.contentLength) }
        } finally {
            // Runs in finally, so header mode and zeroed counts come back even when parsing or
            // draining throws.
            input.resetCounters()
        }
    }

    /**
     * A LanguageServerFailure passed in is rethrown with its own kind, e.g. a LIMIT failure stays
     * LIMIT; anything else becomes a PROTOCOL failure carrying it as the cause.
     */
    protected fun failProtocol(e: Throwable): Nothing =
        throw (e as? LanguageServerFailure)
            ?: LanguageServerFailure(
                LanguageServerFailure.Kind.PROTOCOL,
                "Invalid language-server message",
                e,
            )

    protected fun failClosed(e: Exception): Nothing =
        throw LanguageServerFailure(
            LanguageServerFailure.Kind.TRANSPORT,
            "Language-server output closed",
            e,
        )

    /**
     * Both hooks throw rather than return, using the PROTOCOL and TRANSPORT kinds respectively.
     */
    override fun fireError(e: Throwable) = failProtocol(e)

    override fun fireStreamClosed(e: Exception) = failClosed(e)

    private class LimitedInputStream(
        stream: InputStream,
        private val maxHeaderBytes: Int,
    ) : FilterInputStream(stream) {
        // Both counters are per message; resetCounters zeroes them after each one.
        private var headerBytesRead = 0
        private var bodyBytesRead = 0
        private var inHeader = true

        fun setInHeader(value: Boolean) {
            inHeader = value
        }

        fun resetCounters() {
            headerBytesRead = 0
            bodyBytesRead = 0
            inHeader = true
        }

        // Reads and discards until count body bytes have been seen in total, including those the
        // parser already consumed; e.g. count 100 after the parser read 60 reads 40 more. Reaching
        // end of stream first is a truncation failure.
        fun drain(count: Int) {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (bodyBytesRead < count) {
                // Goes through this class's read, which adds to bodyBytesRead and so moves the
                // loop toward count.
                val read = read(buffer, 0, min(buffer.size, count - bodyBytesRead))
                if (read < 0) {
                    throw LanguageServerFailure(
                        LanguageServerFailure.Kind.PROTOCOL,
                        "Truncated language-server message",
                    )
                }
            }
        }

        override fun read(): Int =
            `in`.read().also {
                if (inHeader && it != -1) {
                    headerBytesRead += 1
                    if (headerBytesRead > maxHeaderBytes) {
                        throw LanguageServerFailure(
                            LanguageServerFailure.Kind.LIMIT,
                            "Language-server header exceeds $maxHeaderBytes bytes",
                        )
                    }
                }
                if (!inHeader && it != -1) {
                    bodyBytesRead += 1
                }
            }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            `in`.read(buffer, offset, length).also {
                // Only positive results are counted, so 0 and -1 leave the counters unchanged;
                // e.g. limit 4096 with 4000 already read fails on a 200-byte header chunk.
                if (it > 0) {
                    if (inHeader) {
                        headerBytesRead += it
                        if (headerBytesRead > maxHeaderBytes) {
                            throw LanguageServerFailure(
                                LanguageServerFailure.Kind.LIMIT,
                                "Language-server header exceeds $maxHeaderBytes bytes",
                            )
                        }
                    } else {
                        bodyBytesRead += it
                    }
                }
            }
    }
}
