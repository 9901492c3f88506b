/*
 * Wraps LSP4J type- and call-hierarchy items in one common shape, normalising their fields and
 * keeping the original object so later hierarchy requests can use it. Both factory methods return
 * null for null input and otherwise delegate to create. Create takes the uri and ranges from
 * LocationMapper.createTarget. The as-accessors recover the original item by a type check and
 * yield null when it is the other kind.
 */
package app.lsp

import com.altatix.languageserver.NavigationTarget
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TypeHierarchyItem

/**
 * Represents an item in a type or call hierarchy.
 */
class HierarchyItem private constructor(
    val name: String,
    val detail: String?,
    val kind: String,
    val uri: String,
    val range: Range,
    val selectionRange: Range,
    /** The underlying LSP4J item, kept for making follow-up calls. */
    private val source: Any?,
) {
    companion object Factory {
        /** Create from an LSP4J TypeHierarchyItem. */
        fun fromTypeHierarchyItem(item: TypeHierarchyItem?): HierarchyItem? =
            item?.let {
                create(
                    name = it.name,
                    detail = it.detail,
                    kind = it.kind?.name,
                    uri = it.uri,
                    range = it.range,
                    selectionRange = it.selectionRange,
                    source = it,
                )
            }

        /** Create from an LSP4J CallHierarchyItem. */
        fun fromCallHierarchyItem(item: CallHierarchyItem?): HierarchyItem? =
            item?.let {
                create(
                    name = it.name,
                    detail = it.detail,
                    kind = it.kind?.name,
                    uri = it.uri,
                    range = it.range,
                    selectionRange = it.selectionRange,
                    source = it,
                )
            }

        private fun create(
            name: String?,
            detail: String?,
            kind: String?,
            uri: String?,
            range: Range?,
            selectionRange: Range?,
            source: Any?,
        ): HierarchyItem? {
            // When createTarget returns no target for these location fields, no item is built and
            // the factory returns null.
            val target: NavigationTarget = LocationMapper.createTarget(uri, range, selectionRange) ?: return null
            // A null name becomes "", a blank detail such as "  " becomes null, a kind named Class
            // becomes "class", and a null kind becomes "unknown"; uri and ranges come from the
            // target, not the raw item.
            return HierarchyItem(
                name = name ?: "",
                detail = detail?.takeIf { it.isNotBlank() },
                kind = kind?.lowercase() ?: "unknown",
                uri = target.uri,
                range = target.range,
                selectionRange = target.selectionRange,
                source = source,
            )
        }
    }

    /**
     * Get the underlying TypeHierarchyItem for follow-up calls.
     */
    fun asTypeHierarchyItem(): TypeHierarchyItem? = source as? TypeHierarchyItem

    /**
     * Get the underlying CallHierarchyItem for follow-up calls.
     */
    fun asCallHierarchyItem(): CallHierarchyItem? = source as? CallHierarchyItem

    /**
     * The line shown is the zero-based LSP line of the selection start.
     */
    override fun toString(): String = "HierarchyItem($kind $name at $uri:${selectionRange.start.line})"
}
