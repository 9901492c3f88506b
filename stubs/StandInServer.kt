/*
 * A stand-in language server for the tests: no server that can be installed here offers LSP 3.18's
 * inline completion and workspace/textDocumentContent, codeAction/resolve, the `language/status`
 * notifications of the Java language server, or the `intellij/workspaceImportState` and
 * `intellij/importLog` notifications of the Kotlin language server. It answers only those, and
 * computes each answer from what it is sent and from the workspace's files.
 *
 * Its build rule is its own: a folder's build file, build.gradle.kts, must exist, and every file
 * that it names as file("path") must exist too.
 */
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionOptions
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.InlineCompletionItem
import org.eclipse.lsp4j.InlineCompletionList
import org.eclipse.lsp4j.InlineCompletionParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentContentParams
import org.eclipse.lsp4j.TextDocumentContentRegistrationOptions
import org.eclipse.lsp4j.TextDocumentContentResult
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceServerCapabilities
import org.eclipse.lsp4j.jsonrpc.Endpoint
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/** Inline completion parameters as the client sends them, with its formatting options. */
class FormattedParams : InlineCompletionParams() {
  var formattingOptions: FormattingOptions? = null
}

class StandInServer : LanguageServer, TextDocumentService, WorkspaceService {
  lateinit var client: Endpoint
  private val texts = ConcurrentHashMap<String, String>()
  private var folders = emptyList<File>()
  private var millisPerFile = 0L
  private val failedImports = ConcurrentHashMap.newKeySet<File>()

  override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
    folders = params.workspaceFolders.orEmpty().map { File(URI(it.uri)) }
    millisPerFile = (params.initializationOptions as? JsonObject)?.get("millisPerFile")?.asLong ?: 0
    val capabilities = ServerCapabilities().apply {
      setTextDocumentSync(TextDocumentSyncKind.Full)
      setInlineCompletionProvider(true)
      setCodeActionProvider(CodeActionOptions().apply { resolveProvider = true })
      workspace = WorkspaceServerCapabilities().apply { textDocumentContent = TextDocumentContentRegistrationOptions(listOf("jar")) }
    }
    return CompletableFuture.completedFuture(InitializeResult(capabilities))
  }

  override fun initialized(params: InitializedParams) {
    Thread {
      folders.forEach(::importBuild)
      index()
    }.start()
  }

  override fun shutdown(): CompletableFuture<Any> = CompletableFuture.completedFuture(null)
  /**
   * This stub exits with status 0 whether or not shutdown came first. The LSP specification asks
   * for status 1 when exit arrives without a prior shutdown request.
   */
  override fun exit() = exitProcess(0)
  override fun getTextDocumentService() = this
  override fun getWorkspaceService() = this

  override fun didOpen(params: DidOpenTextDocumentParams) {
    texts[params.textDocument.uri] = params.textDocument.text
  }

  override fun didChange(params: DidChangeTextDocumentParams) {
    texts[params.textDocument.uri] = params.contentChanges.last().text
  }

  override fun didClose(params: DidCloseTextDocumentParams) {
    texts.remove(params.textDocument.uri)
  }

  override fun didSave(params: DidSaveTextDocumentParams) {}
  override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}

  /** A changed build file is imported again. */
  override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {
    val changed = params.changes.map { File(URI(it.uri)) }.filter { it.name == BUILD_FILE }
    folders.filter { folder -> changed.any { it.parentFile == folder } }.forEach(::importBuild)
  }

  /** The rest of a longer word of the document that starts with the word before the cursor. */
  override fun inlineCompletion(params: InlineCompletionParams): CompletableFuture<Either<List<InlineCompletionItem>, InlineCompletionList>> {
    val text = texts[params.textDocument.uri].orEmpty()
    val line = text.lines()[params.position.line].take(params.position.character)
    val prefix = line.takeLastWhile(Char::isLetterOrDigit)
    val word = Regex("\\w+").findAll(text).map { it.value }.firstOrNull { it.length > prefix.length && it.startsWith(prefix) }
    val formatting = (params as FormattedParams).formattingOptions
    val items = listOfNotNull(word?.takeIf { prefix.isNotEmpty() }).map {
      InlineCompletionItem(Either.forLeft(it.removePrefix(prefix))).apply {
        range = Range(params.position, params.position)
        command = Command("Accept $it", "standin.accept", listOf(params.context.triggerKind.name, formatting?.tabSize, formatting?.isInsertSpaces))
      }
    }
    return CompletableFuture.completedFuture(Either.forLeft(items))
  }

  /** An action for each line of the range that ends in blanks; its edit is made on resolve. */
  override fun codeAction(params: CodeActionParams): CompletableFuture<List<Either<Command, CodeAction>>> {
    val lines = texts[params.textDocument.uri].orEmpty().lines()
    val actions = (params.range.start.line..params.range.end.line).filter { lines.getOrNull(it)?.let { line -> line != line.trimEnd() } == true }
      .map { line ->
        Either.forRight<Command, CodeAction>(CodeAction("Remove trailing blanks from line ${line + 1}").apply {
          kind = "source"
          data = mapOf("uri" to params.textDocument.uri, "line" to line)
        })
      }
    return CompletableFuture.completedFuture(actions)
  }

  override fun resolveCodeAction(action: CodeAction): CompletableFuture<CodeAction> {
    val data = action.data as JsonObject
    val uri = data.get("uri").asString
    val line = data.get("line").asInt
    val text = texts[uri].orEmpty().lines()[line]
    action.edit = WorkspaceEdit(mapOf(uri to listOf(TextEdit(Range(Position(line, text.trimEnd().length), Position(line, text.length)), ""))))
    return CompletableFuture.completedFuture(action)
  }

  /** The text of a jar's entry, for a jar:file:…!/path URI. */
  override fun textDocumentContent(params: TextDocumentContentParams): CompletableFuture<TextDocumentContentResult> =
    CompletableFuture.supplyAsync { TextDocumentContentResult(URI(params.uri).toURL().readText()) }

  private fun importBuild(folder: File) {
    notify("intellij/importLog", mapOf("started" to true, "message" to "Importing ${folder.name}"))
    notify("intellij/workspaceImportState", mapOf("phase" to "IN_PROGRESS", "message" to "Importing ${folder.name}"))
    val build = File(folder, BUILD_FILE)
    val cause = when {
      !build.isFile -> "Build file '$BUILD_FILE' does not exist"
      else -> Regex("""file\("([^"]+)"\)""").findAll(build.readText()).map { it.groupValues[1] }
        .firstOrNull { !File(folder, it).exists() }?.let { "Could not read '$it' named in $BUILD_FILE\n> File '$it' does not exist" }
    }
    cause?.let { notify("intellij/importLog", mapOf("message" to "FAILURE: Build failed with an exception.\n\n* What went wrong:\n$it\n\n* Try:\n> Run with --info.\n")) }
    val status = if (cause == null) "FINISHED" else "FAILED"
    if (cause == null) failedImports.remove(folder) else failedImports.add(folder)
    notify("intellij/workspaceImportState", mapOf("phase" to status, "folders" to listOf(mapOf("uri" to folder.toURI().toString(), "status" to status, "tool" to "gradle"))))
  }

  /** Reads every workspace file as UTF-8, reporting its progress through language/status. */
  private fun index() {
    if (folders.any { !it.isDirectory }) {
      return notify("language/status", mapOf("type" to "Error", "message" to "A workspace folder cannot be read"))
    }
    val files = folders.flatMap { folder -> folder.walk().filter(File::isFile).sorted().toList() }
    var unreadable = false
    files.forEachIndexed { index, file ->
      notify("language/status", mapOf("type" to "Starting", "message" to "${index * 100 / files.size}% Starting - Indexing files..."))
      try {
        StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(file.readBytes()))
      } catch (error: CharacterCodingException) {
        unreadable = true
      }
      Thread.sleep(millisPerFile)
    }
    // A folder whose last import failed is not reported as OK.
    if (unreadable || failedImports.isEmpty()) {
      notify("language/status", mapOf("type" to "ProjectStatus", "message" to if (unreadable) "WARNING" else "OK"))
    }
    notify("language/status", mapOf("type" to "ServiceReady", "message" to "ServiceReady"))
  }

  private fun notify(method: String, params: Any) = client.notify(method, params)

  private companion object {
    const val BUILD_FILE = "build.gradle.kts"
  }
}

fun main() {
  val server = StandInServer()
  val launcher = LSPLauncher.Builder<LanguageClient>()
    .setLocalService(server)
    .setRemoteInterface(LanguageClient::class.java)
    .setInput(System.`in`)
    .setOutput(System.out)
    .configureGson {
      it.registerTypeAdapter(InlineCompletionParams::class.java, JsonDeserializer { json, _, context -> context.deserialize<FormattedParams>(json, FormattedParams::class.java) })
    }
    .create()
  server.client = launcher.remoteEndpoint
  launcher.startListening().get()
  exitProcess(0)
}
