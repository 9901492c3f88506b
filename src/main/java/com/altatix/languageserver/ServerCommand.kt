package com.altatix.languageserver

import java.nio.file.Path

/**
 * A language-server command.
 *
 * @property arguments Executable and arguments to the language server.
 * @property directory Working directory for the server.
 * @property environment Environment for the server.
 */
data class ServerCommand(
    val arguments: List<String>,
    val directory: Path,
    val environment: Map<String, String> = emptyMap(),
) {
    init {
        // The first element is the executable, so an empty list or blank first entry fails here.
        require(arguments.isNotEmpty() && arguments.first().isNotBlank()) { "A language-server executable is required" }
        // Process arguments are NUL-terminated strings, so an embedded NUL would cut an argument
        // short.
        require(arguments.all { '\u0000' !in it }) { "Command arguments cannot contain NUL" }
    }
}
