/*
 * Delegates its function type to a lambda built with LocationMapper in scope, so invoking an
 * instance runs mapEither on the given nullable Either of locations.
 */
package app.lsp

import com.altatix.languageserver.NavigationTarget
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal class EitherResolverSecond(
    private val receiver: LocationMapper
) : (Either<out List<Location?>, out List<LocationLink?>>?) -> List<NavigationTarget> by
(with(receiver) { { either: Either<out List<Location?>, out List<LocationLink?>>? ->
    either.mapEither()
} })
