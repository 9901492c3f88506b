/*
 * Mirrors text documents to a language server over an RPC connection and keeps a bounded,
 * least-recently-used cache of them, sending didOpen, didChange and didClose notifications as
 * documents are synced, replaced or evicted. syncDocument is the entry point. It returns a
 * DocumentWrapper that request, requestRange, checkPosition and isCurrent later compare by
 * identity against the cached document, so any newer sync or a close makes older wrappers stale.
 * All map access happens under the mutex, while openUris is a concurrent set so isOpen can be read
 * without locking.
 */
package app.lsp

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.RpcConnection
import com.altatix.languageserver.ServerFeatures
import com.altatix.languageserver.SourceDocument
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class DocumentSync(
    private val connection: RpcConnection,
    private val features: ServerFeatures,
    private val limits: SessionLimits,
) {
    /**
     * Mutex is not reentrant, so the private helpers below assume the caller already holds it and
     * never lock themselves.
     */
    private val mutex = Mutex()
    // Access-ordered, so eviction starts with the least recently used document.
    private val documents = LinkedHashMap<String, SourceDocument>(16, 0.75f, true)
    /**
     * Tracks the same URIs as documents but can be read without the mutex. openDocument adds a URI
     * before didOpen is sent and removes it again if sending fails.
     */
    private val openUris: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Called synchronously by removeDocument while the mutex is held, before didClose is sent.
     */
    private var closeListener: (String) -> Unit = {}

    fun setCloseListener(listener: (String) -> Unit) {
        closeListener = listener
    }

    fun isOpen(uri: String): Boolean = uri in openUris

    /**
     * A new URI opens at version 1. A different languageId closes the document and reopens it at
     * version 1. Identical text returns the cached document without notifying, so earlier wrappers
     * stay current. Otherwise the version is bumped, for example from 3 to 4, and didChange is
     * sent.
     */
    suspend fun syncDocument(uri: String, languageId: String, text: String): DocumentWrapper = mutex.withLock {
        if (!features.openClose || features.synchronization == TextDocumentSyncKind.None) {
            throw LanguageServerFailure(
                LanguageServerFailure.Kind.UNSUPPORTED,
                "Language server does not support document synchronization",
            )
        }
        if (text.length > limits.maxDocumentCharacters) {
            throw LanguageServerFailure(
                LanguageServerFailure.Kind.LIMIT,
                "The document exceeds ${limits.maxDocumentCharacters} characters",
            )
        }

        val current = documents[uri]
        if (current == null) {
            openDocument(uri, languageId, text)
        } else if (current.languageId != languageId) {
            removeDocument(uri)
            openDocument(uri, languageId, text)
        } else if (current.text == text) {
            DocumentWrapper(current)
        } else {
            // Passing current excludes its old text from the character total and skips the count
            // limit, since replacing a document does not add an entry.
            ensureCapacity(text.length, current)
            val next = current.copy(languageId = languageId, version = current.version + 1, text = text)
            // Incremental servers get the event built by current.changeTo(text). Others get a
            // full-text event with no range.
            val change = if (features.synchronization == TextDocumentSyncKind.Incremental) {
                current.changeTo(text)
            } else {
                TextDocumentContentChangeEvent(text)
            }
            connection.notify { server -> server.textDocumentService.didChange(
                DidChangeTextDocumentParams(
                    VersionedTextDocumentIdentifier(uri, next.version),
                    listOf(change),
                ),
            ) }
            // The map is updated only after notify returns, so a throwing notify leaves the old
            // document and version cached, though evictions from ensureCapacity have already
            // happened.
            documents[uri] = next
            DocumentWrapper(next)
        }
    }

    suspend fun closeDocument(uri: String) {
        mutex.withLock {
            removeDocument(uri)
        }
    }

    suspend fun checkPosition(wrapper: DocumentWrapper, position: Position) {
        mutex.withLock {
            // An identity check, not equality: a re-synced document with the same URI is a
            // different object and makes this wrapper stale.
            if (documents[wrapper.uri] !== wrapper.document) {
                throw staleError()
            }
            wrapper.document.check(position)
        }
    }

    suspend fun <T> request(
        wrapper: DocumentWrapper,
        position: Position,
        request: (TextDocumentIdentifier, Position) -> CompletableFuture<T>,
    ): CompletableFuture<T> = mutex.withLock {
        if (documents[wrapper.uri] !== wrapper.document) {
            throw staleError()
        }
        wrapper.document.check(position)
        // The callback receives a fresh Position rather than the caller's instance.
        request(TextDocumentIdentifier(wrapper.uri), Position(position.line, position.character))
    }

    suspend fun <T> requestRange(
        wrapper: DocumentWrapper,
        range: Range?,
        request: (TextDocumentIdentifier) -> CompletableFuture<T>,
    ): CompletableFuture<T> = mutex.withLock {
        if (documents[wrapper.uri] !== wrapper.document) {
            throw staleError()
        }
        // A null range skips all checks and asks for the whole document.
        range?.let {
            val start = it.start
                ?: throw LanguageServerFailure(
                    LanguageServerFailure.Kind.INVALID_POSITION,
                    "Range has no start position",
                )
            val end = it.end
                ?: throw LanguageServerFailure(
                    LanguageServerFailure.Kind.INVALID_POSITION,
                    "Range has no end position",
                )
            wrapper.document.check(start)
            wrapper.document.check(end)
            // Positions are compared by line, then by character. Equal start and end is accepted
            // as an empty range, while start (2,5) with end (2,3) is rejected.
            if (end.line < start.line || end.line == start.line && end.character < start.character) {
                throw LanguageServerFailure(
                    LanguageServerFailure.Kind.INVALID_POSITION,
                    "Range ends before it starts",
                )
            }
        }
        // The callback runs under the lock, but only to create the future. Its completion happens
        // after the lock is released.
        request(TextDocumentIdentifier(wrapper.uri))
    }

    suspend fun getText(uri: String): String? = mutex.withLock {
        documents[uri]?.text
    }

    suspend fun isCurrent(wrapper: DocumentWrapper): Boolean = mutex.withLock {
        documents[wrapper.uri] === wrapper.document
    }

    private fun openDocument(uri: String, languageId: String, text: String): DocumentWrapper {
        ensureCapacity(text.length, null)
        val document = SourceDocument(uri, languageId, 1, text)
        openUris += uri
        try {
            connection.notify { server -> server.textDocumentService.didOpen(
                DidOpenTextDocumentParams(TextDocumentItem(uri, languageId, 1, text)),
            ) }
        } catch (error: Throwable) {
            openUris -= uri
            throw error
        }
        documents[uri] = document
        return DocumentWrapper(document)
    }

    /**
     * Evicts least recently used documents until both limits hold. For example, with a
     * 100-character limit, cached texts of 60 and 30, and a new text of 20, the check gives
     * 90+20=110, which exceeds the limit. The older document is evicted, leaving 30+20=50.
     */
    private fun ensureCapacity(additionalCharacters: Int, replacing: SourceDocument?) {
        while (documents.isNotEmpty()) {
            val exceedsCount = replacing == null && documents.size >= limits.maxOpenDocuments
            val exceedsCharacters = otherTextLength(replacing) + additionalCharacters > limits.maxSessionCharacters
            if (!exceedsCount && !exceedsCharacters) {
                return
            }
            // In access order, the first key is the least recently used. Reads through
            // documents[uri] elsewhere in this class move a key to the end.
            val evict = documents.keys.first { it != replacing?.uri }
            removeDocument(evict)
        }
    }

    private fun removeDocument(uri: String) {
        // Unknown URIs are a no-op, so closing a document that was never opened sends nothing and
        // skips the listener.
        if (documents.remove(uri) == null) {
            return
        }
        openUris -= uri
        closeListener(uri)
        connection.notify { server -> server.textDocumentService.didClose(
            DidCloseTextDocumentParams(TextDocumentIdentifier(uri)),
        ) }
    }

    private fun staleError(): LanguageServerFailure = LanguageServerFailure(
        LanguageServerFailure.Kind.STALE_DOCUMENT,
        "The document changed or was closed; sync it again",
    )

    /**
     * Summing into a Long avoids Int overflow across many large documents. The replaced document
     * is still in the map, so its length is subtracted.
     */
    private fun otherTextLength(replacing: SourceDocument?): Long {
        var total = 0L
        for (document in documents.values) {
            total += document.text.length
        }
        return total - (replacing?.text?.length ?: 0)
    }
}
