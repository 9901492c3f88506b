/*
 * Wraps a JSON-RPC endpoint: requests always go to the delegate, and notifications go there only
 * when listed or protocol-level, otherwise to the handler.
 */
package app.lsp

import org.eclipse.lsp4j.jsonrpc.Endpoint
import java.util.concurrent.CompletableFuture

class NotificationRouter(
    private val delegate: Endpoint,
    private val delegatedMethods: Set<String>,
    private val handler: (String, Any?) -> Unit
) : Endpoint {
    override fun request(method: String, parameter: Any?): CompletableFuture<*> =
        delegate.request(method, parameter)

    override fun notify(method: String, parameter: Any?) {
        // Names starting with "$/" are LSP protocol notifications such as cancellation or
        // progress, so they reach the delegate even when unlisted.
        if (method in delegatedMethods || method.startsWith("$/")) {
            delegate.notify(method, parameter)
        } else {
            handler(method, parameter)
        }
    }
}
