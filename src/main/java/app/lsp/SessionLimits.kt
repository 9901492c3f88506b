/*
 * Immutable timeouts and size caps for a session, with defaults, validated on construction so bad
 * values fail before use.
 */
package app.lsp

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

public data class SessionLimits(
    public val initializeTimeout: Duration = 30.seconds,
    public val requestTimeout: Duration = 15.seconds,
    public val shutdownTimeout: Duration = 3.seconds,
    public val maxPendingRequests: Int = 64,
    public val maxQueuedMessages: Int = 64,
    public val maxMessageBytes: Int = 32 * 1024 * 1024,
    public val maxHeaderBytes: Int = 8 * 1024,
    public val maxDocumentCharacters: Int = 20_000_000,
    public val maxSessionCharacters: Int = 24_000_000,
    public val maxOpenDocuments: Int = 128,
    public val retainedOutputCharacters: Int = 16_000
) {
    /**
     * Each duration must be positive and finite and each count above zero; require throws
     * IllegalArgumentException at the first breach.
     */
    init {
        require(initializeTimeout.isPositive() && initializeTimeout.isFinite())
        require(requestTimeout.isPositive() && requestTimeout.isFinite())
        require(shutdownTimeout.isPositive() && shutdownTimeout.isFinite())
        require(maxPendingRequests > 0)
        require(maxQueuedMessages > 0)
        require(maxMessageBytes > 0)
        require(maxHeaderBytes > 0)
        require(maxDocumentCharacters > 0)
        require(maxSessionCharacters > 0)
        // A single document may use the whole session budget, but not more.
        require(maxDocumentCharacters <= maxSessionCharacters)
        require(maxOpenDocuments > 0)
        require(retainedOutputCharacters > 0)
    }
}
