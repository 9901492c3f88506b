/*
 * Value snapshot of a busy flag with optional task and problem text.
 */
package com.altatix.languageserver

/**
 * Readiness snapshot.
 */
data class Readiness(
    val busy: Boolean,
    val task: String? = null,
    val problem: String? = null,
) {
    companion object {
        /**
         * Shared instance that is not busy and has no task or problem.
         */
        val IDLE: Readiness = Readiness(busy = false)
    }
}
