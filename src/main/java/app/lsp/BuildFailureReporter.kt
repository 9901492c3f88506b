/*
 * Gathers the cause lines under a build's "What went wrong" output across progress events and,
 * once an event lists failed folders, joins them into one sentence. A "started" event clears what
 * was gathered.
 */
package app.lsp

/** Collects build failure causes from progress events into a user-facing message. */
internal class BuildFailureReporter {
    private var inFailureSection = false
    private val causeLines = mutableListOf<String>()

    fun onEvent(event: Any?) {
        if (JsonFieldReader.getBoolean(event, "started")) {
            inFailureSection = false
            causeLines.clear()
        }
        val message = JsonFieldReader.getString(event, "message") ?: return
        message.removeSuffix("\n").removeSuffix("\r").lines().forEach(::recordLine)
    }

    private fun recordLine(line: String) {
        val text = line.trim()
        if (text == "* What went wrong:") {
            // Only the first such section is captured; once causes exist, a later header switches
            // capture off.
            inFailureSection = causeLines.isEmpty()
        } else if (inFailureSection) {
            if (text.isEmpty() || text.startsWith("* ")) {
                inFailureSection = false
            } else if (causeLines.size < 12) {
                causeLines += text.removePrefix(">").trim()
            }
        }
    }

    fun buildFailureMessage(event: Any?): String? {
        val failed = JsonFieldReader.getObjectList(event, "folders").filter { JsonFieldReader.getString(it, "status") == "FAILED" }
        if (failed.isEmpty()) {
            return null
        }
        // The first failed folder naming a tool picks it; e.g. tool "abc" gives "The Abc build
        // could not be loaded."
        val builder = failed.firstNotNullOfOrNull { JsonFieldReader.getString(it, "tool") }
        val tool = builder?.replaceFirstChar { it.uppercase() }
        val prefix = if (tool == null) "The build" else "The $tool build"
        return if (causeLines.isEmpty()) {
            "$prefix could not be loaded."
        } else {
            "$prefix could not be loaded: ${causeLines.joinToString(" ")}"
        }
    }
}
