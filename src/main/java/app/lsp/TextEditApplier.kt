/*
 * Applies LSP text edits by converting each line/character position into a string offset, sorting
 * the edits and rebuilding the text in one pass. Line starts are computed once for CR, LF and CRLF
 * endings, and characters past a line's end clamp to that end. Missing, reversed, negative or
 * overlapping ranges raise an INVALID_POSITION failure.
 */
package app.lsp

import com.altatix.languageserver.LanguageServerFailure
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextEdit

/** Applies non-overlapping LSP text edits to a string. */
object TextEditApplier {
    fun applyEdits(text: String, edits: List<TextEdit>): String {
        if (edits.isEmpty()) return text
        val lineStarts = lineStartOffsets(text)
        // The input index breaks ties, so several inserts at one offset appear in list order.
        val ranked = edits.mapIndexed { order, edit ->
            val range = edit.range ?: fail("An edit has no range")
            val start = range.start ?: fail("An edit has no start position")
            val end = range.end ?: fail("An edit has no end position")
            val startOffset = offsetOf(text, lineStarts, start)
            val endOffset = offsetOf(text, lineStarts, end)
            if (endOffset < startOffset) fail("An edit ends before it starts")
            // A null newText acts as a deletion.
            RankedEdit(startOffset, endOffset, order, edit.newText.orEmpty())
        }.sortedWith(compareBy(RankedEdit::startOffset, RankedEdit::endOffset, RankedEdit::order))
        val result = StringBuilder(text.length + ranked.sumOf { it.newText.length })
        var copiedTo = 0
        for (edit in ranked) {
            // Ranges [0,5) and [3,8) fail because 3 < 5, while adjacent [0,5) and [5,8), or two
            // inserts at 5, pass.
            if (edit.startOffset < copiedTo) fail("Two edits overlap")
            result.append(text, copiedTo, edit.startOffset).append(edit.newText)
            copiedTo = edit.endOffset
        }
        result.append(text, copiedTo, text.length)
        return result.toString()
    }

    private class RankedEdit(
        val startOffset: Int,
        val endOffset: Int,
        val order: Int,
        val newText: String
    )

    private fun lineStartOffsets(text: String): IntArray {
        val starts = ArrayList<Int>()
        starts += 0
        var index = 0
        while (index < text.length) {
            when (text[index]) {
                '\r' -> {
                    // CRLF counts as one break, so the next line starts after both characters.
                    if (index + 1 < text.length && text[index + 1] == '\n') index++
                    index++
                    starts += index
                }
                '\n' -> {
                    index++
                    starts += index
                }
                else -> index++
            }
        }
        return starts.toIntArray()
    }

    private fun offsetOf(text: String, lineStarts: IntArray, position: Position): Int {
        if (position.line < 0 || position.character < 0) fail("Negative position in an edit")
        // A line past the last one maps to the end of the text.
        if (position.line >= lineStarts.size) return text.length
        val lineStart = lineStarts[position.line]
        var lineEnd = if (position.line + 1 < lineStarts.size) lineStarts[position.line + 1] else text.length
        while (
            lineEnd > lineStart &&
            (text[lineEnd - 1] == '\n' || text[lineEnd - 1] == '\r')
        ) {
            lineEnd--
        }
        return lineStart + minOf(position.character, lineEnd - lineStart)
    }

    private fun fail(message: String): Nothing = throw LanguageServerFailure(
        kind = LanguageServerFailure.Kind.INVALID_POSITION,
        message = message
    )
}
