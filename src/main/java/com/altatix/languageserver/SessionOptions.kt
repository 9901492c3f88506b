package com.altatix.languageserver

import app.lsp.SessionLimits
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod

/**
 * Inputs for a language-server session.
 *
 * @property command Language-server command.
 * @property folders Workspace folders; by default the command's directory.
 * @property initializationOptions Caller-owned initialization options.
 * @property settings Initial configuration settings.
 * @property extensions Additional JSON-RPC methods.
 * @property limits Resource limits for the session.
 * @property notifications Optional observer for server notifications.
 */
data class SessionOptions(
    val command: ServerCommand,
    val folders: List<WorkspaceFolder> = listOf(
        WorkspaceFolder(
            command.directory.toUri().toString(),
            command.directory.fileName?.toString() ?: command.directory.toString(),
        ),
    ),
    val initializationOptions: Any? = null,
    val settings: Map<String, Any> = emptyMap(),
    val extensions: List<JsonRpcMethod> = emptyList(),
    val limits: SessionLimits = SessionLimits(),
    val notifications: ((String, Any?) -> Unit)? = null,
)
