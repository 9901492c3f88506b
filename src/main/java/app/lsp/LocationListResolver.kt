/*
 * Exposes LocationMapper's mapLocations as a function converting a nullable Location list into
 * navigation targets.
 */
package app.lsp

import com.altatix.languageserver.NavigationTarget
import org.eclipse.lsp4j.Location

internal class LocationListResolver(
    private val receiver: LocationMapper
) : (List<Location?>?) -> List<NavigationTarget> by
(with(receiver) { { input: List<Location?>? ->
    input.mapLocations()
} })
