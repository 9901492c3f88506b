package app.lsp

/** One step of a workspace edit: a document's text edits or a file operation. */
interface WorkspaceEditEntry
