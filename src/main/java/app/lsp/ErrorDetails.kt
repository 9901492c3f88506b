/*
 * Mutable holder for an error's type and message, both initially null.
 */
package app.lsp

class ErrorDetails {
    var type: String? = null
    var message: String? = null
}
