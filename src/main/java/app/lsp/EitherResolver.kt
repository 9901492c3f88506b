/*
 * Adapts LocationMapper's mapEither extension into a function object, so invoking an instance
 * turns a nullable Location-or-LocationLink Either into navigation targets.
 */
package app.lsp

import com.altatix.languageserver.NavigationTarget
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal class EitherResolver(
    private val receiver: LocationMapper
) : (Either<out List<Location?>, out List<LocationLink?>>?) -> List<NavigationTarget> by
(with(receiver) { { either: Either<out List<Location?>, out List<LocationLink?>>? ->
    either.mapEither()
} })
