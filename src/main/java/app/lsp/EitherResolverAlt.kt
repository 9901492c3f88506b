/*
 * Wraps LocationMapper's mapEither as a function value; the run block only returns the inner
 * lambda, which maps a nullable Either of location lists to navigation targets.
 */
package app.lsp

import com.altatix.languageserver.NavigationTarget
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal class EitherResolverAlt(
    private val receiver: LocationMapper
) : (Either<out List<Location?>, out List<LocationLink?>>?) -> List<NavigationTarget> by
(with(receiver) { run { { input: Either<out List<Location?>, out List<LocationLink?>>? ->
    input.mapEither()
} } })
