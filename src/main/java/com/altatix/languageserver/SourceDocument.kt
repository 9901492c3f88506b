/*
 * Keeps a versioned text document and converts between protocol positions and UTF-16 offsets
 * through a lazily built line index. Construction validates the URI, language id and version.
 * check rejects positions that fall off a line or inside a surrogate pair, and positionOf maps an
 * offset back to a line and column. changeTo compares this text with a new one and returns one
 * ranged edit that covers only the differing middle, with its range in this document's
 * coordinates.
 */
package com.altatix.languageserver

import java.net.URI
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentContentChangeEvent

/**
 * Holds an open document's text together with a line index used to translate between
 * zero-based protocol positions and UTF-16 offsets into the text.
 */
data class SourceDocument(
    val uri: String,
    val languageId: String,
    val version: Int,
    val text: String,
) {
    init {
        // An unparsable URI yields null rather than throwing, so it fails the same require as a
        // relative URI.
        require(runCatching { URI(uri) }.getOrNull()?.isAbsolute == true) {
            "A document URI must be absolute"
        }
        require(languageId.isNotBlank())
        require(version >= 0)
    }

    /**
     * Concurrent first readers may each build an index, but only one result is kept and reused.
     */
    private val index by lazy(LazyThreadSafetyMode.PUBLICATION) { LineIndex(text) }

    /** Reject coordinates that exist in the protocol frame but not on a line of this document. */
    fun check(position: Position) {
        fun invalid(reason: String): Nothing =
            throw LanguageServerFailure(LanguageServerFailure.Kind.INVALID_POSITION, reason)

        if (position.line < 0 || position.character < 0) invalid("Negative document position")
        if (position.line >= index.lineCount) invalid("Position is outside the document")
        val lineStart = index.lineStarts[position.line]
        // A character equal to the line length is allowed, since it points just before the line
        // terminator.
        if (position.character > index.lineLengths[position.line]) {
            invalid("Position is outside the document")
        }
        // A position between the two halves of a surrogate pair does not point at a character boundary.
        val cursor = lineStart + position.character
        // For example, on a line holding "a" followed by one non-BMP character, character 2 lands
        // between the pair's halves and is rejected.
        val insideSurrogate = position.character != 0 &&
            position.character != index.lineLengths[position.line] &&
            text[cursor - 1].isHighSurrogate() && text[cursor].isLowSurrogate()
        if (insideSurrogate) invalid("Position splits a UTF-16 surrogate pair")
    }

    fun positionOf(offset: Int): Position {
        require(offset in 0..text.length) { "Offset $offset is outside the document" }
        val lineIndex = index.lineStarts.binarySearch(offset).let {
            if (it >= 0) it else -it - 2
        }
        return Position(lineIndex, offset - index.lineStarts[lineIndex])
    }

    fun changeTo(next: String): TextDocumentContentChangeEvent {
        val common = minOf(text.length, next.length)
        var prefix = 0
        while (prefix < common && text[prefix] == next[prefix]) prefix++

        var suffix = 0
        // The suffix is capped at common - prefix so the two ends never overlap: "abc" to "abXc"
        // gives prefix 2 and suffix 1, which inserts "X" at offset 2.
        while (
            suffix < common - prefix &&
            text[text.length - 1 - suffix] == next[next.length - 1 - suffix]
        ) {
            suffix++
        }

        // Never split a non-BMP character or CRLF into a structurally invalid LSP range.
        fun splits(value: String, offset: Int): Boolean =
            offset > 0 && offset < value.length &&
                ((value[offset - 1].isHighSurrogate() && value[offset].isLowSurrogate()) ||
                    (value[offset - 1] == '\r' && value[offset] == '\n'))
        // The prefix offset must be a boundary in both strings, so both are checked.
        while (prefix > 0 && (splits(text, prefix) || splits(next, prefix))) prefix--
        while (
            suffix > 0 &&
            (splits(text, text.length - suffix) || splits(next, next.length - suffix))
        ) {
            suffix--
        }

        // The range uses offsets in the old text, while the replacement is the middle of next.
        val range = Range(positionOf(prefix), positionOf(text.length - suffix))
        return TextDocumentContentChangeEvent(
            range,
            next.substring(prefix, next.length - suffix),
        )
    }

    // Start offset and length of every line; "\n", "\r" and "\r\n" each end a line.
    private class LineIndex(text: String) {
        val lineStarts: IntArray
        val lineLengths: IntArray

        init {
            // Counting lines first sizes both arrays exactly, and starting at 1 gives empty text
            // one empty line.
            var lines = 1
            var index = 0
            while (index < text.length) {
                when (text[index]) {
                    '\n' -> lines += 1
                    '\r' -> {
                        lines += 1
                        // Skipping the LF of a CRLF counts the pair as a single terminator.
                        if (index + 1 < text.length && text[index + 1] == '\n') index++
                    }
                }
                index++
            }

            lineStarts = IntArray(lines)
            lineLengths = IntArray(lines)

            var line = 0
            var lineStart = 0
            index = 0
            while (index < text.length) {
                when (text[index]) {
                    '\n' -> {
                        lineStarts[line] = lineStart
                        lineLengths[line] = index - lineStart
                        lineStart = index + 1
                        line += 1
                    }
                    '\r' -> {
                        lineStarts[line] = lineStart
                        lineLengths[line] = index - lineStart
                        if (index + 1 < text.length && text[index + 1] == '\n') index++
                        lineStart = index + 1
                        line += 1
                    }
                }
                index++
            }

            // The text after the last terminator, which may be empty, is the final line.
            lineStarts[line] = lineStart
            lineLengths[line] = text.length - lineStart
        }

        val lineCount: Int get() = lineStarts.size
    }
}
