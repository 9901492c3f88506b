package com.altatix.languageserver

/**
 * Failure raised by the language-server layer, carrying its kind, an optional code and any
 * captured output.
 */
class LanguageServerFailure(
    val kind: Kind,
    message: String,
    cause: Throwable? = null,
    val code: Int? = null,
    val output: String = "",
) : RuntimeException(message, cause) {
    /**
     * Classifies the failure; code stays null and output stays empty unless the thrower supplies
     * them.
     */
    enum class Kind {
        START,
        INITIALIZE,
        TRANSPORT,
        PROTOCOL,
        LIMIT,
        UNSUPPORTED,
        CLOSED,
        STALE_DOCUMENT,
        INVALID_POSITION,
        TIMEOUT,
        REMOTE,
    }
}
