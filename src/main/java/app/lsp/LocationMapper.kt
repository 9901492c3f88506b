/*
 * Converts LSP Location and LocationLink results into NavigationTarget values, dropping entries
 * with a non-absolute URI or malformed ranges. Both mapping functions treat null or empty input as
 * no targets, but throw a PROTOCOL failure when entries were received and every one was rejected.
 */
package app.lsp

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.NavigationTarget
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.net.URI

object LocationMapper {
    fun List<Location?>?.mapLocations(): List<NavigationTarget> {
        val targets = orEmpty().map { entry -> entry?.let { createTarget(uri = it.uri, range = it.range, selectionRange = it.range) } }
        // Null entries also count as received, so [null, invalid] gives two targets with no
        // survivors and throws, while an empty list returns empty.
        return targets.filterNotNull().ifEmpty {
            if (targets.isNotEmpty()) throw LanguageServerFailure(LanguageServerFailure.Kind.PROTOCOL, "Language server returned no valid source location")
            emptyList()
        }
    }

    fun Either<out List<Location?>, out List<LocationLink?>>?.mapEither(): List<NavigationTarget> {
        val targets = when {
            this == null -> emptyList()
            // Plain Locations reuse their range as the selection; the LocationLink branch also
            // carries originSelectionRange.
            isLeft -> left.orEmpty().map { entry -> entry?.let { createTarget(uri = it.uri, range = it.range, selectionRange = it.range) } }
            else -> right.orEmpty().map { entry -> entry?.let { createTarget(uri = it.targetUri, range = it.targetRange, selectionRange = it.targetSelectionRange, originRange = it.originSelectionRange) } }
        }
        return targets.filterNotNull().ifEmpty {
            if (targets.isNotEmpty()) throw LanguageServerFailure(LanguageServerFailure.Kind.PROTOCOL, "Language server returned no valid source location")
            emptyList()
        }
    }

    fun createTarget(uri: String?, range: Range?, selectionRange: Range?): NavigationTarget? =
        createTarget(uri = uri, range = range, selectionRange = selectionRange, originRange = null)

    // Accepts only absolute URIs and valid ranges whose selection lies inside the full range.
    private fun createTarget(uri: String?, range: Range?, selectionRange: Range?, originRange: Range? = null): NavigationTarget? {
        // A URI that fails to parse counts as non-absolute and is dropped instead of throwing.
        if (uri == null || !runCatching { URI(uri).isAbsolute }.getOrDefault(false)) return null
        if (!range.isValidRange() || !selectionRange.isValidRange()) return null
        if (originRange != null && !originRange.isValidRange()) return null
        // The selection must lie inside the range: range 2:0–5:0 with selection 1:4–2:3 fails
        // because 2:0 comes after 1:4.
        if (!range!!.start.isOrdered(selectionRange!!.start) || !selectionRange.end.isOrdered(range.end)) return null
        return NavigationTarget(uri = uri, range = range, selectionRange = selectionRange, originRange = originRange)
    }

    private fun Range?.isValidRange(): Boolean {
        val start = this?.start ?: return false
        val end = this.end ?: return false
        // A negative end line cannot pass, since start.line is at least 0 and start must not
        // follow end.
        return start.line >= 0 && start.character >= 0 && end.character >= 0 && start.isOrdered(end)
    }

    /**
     * Compares by line, then character; equal positions count as ordered, so empty ranges are
     * valid.
     */
    private fun Position.isOrdered(other: Position): Boolean = line < other.line || (line == other.line && character <= other.character)
}
