package com.altatix.languageserver

/**
 * Current lifecycle state.
 *
 * @property phase Session lifecycle state.
 * @property failure Failure of the session, if any.
 */
data class SessionStatus(
    val phase: Phase,
    val failure: LanguageServerFailure? = null,
) {
    /** Session lifecycle phase. */
    enum class Phase { INITIALIZING, READY, CLOSING, CLOSED, FAILED }
}
