import app.lsp.DocumentWrapper
import app.lsp.ServerSession
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import java.nio.file.Files
import java.nio.file.Path
import com.altatix.languageserver.DocumentDiagnostics
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.Position

/** Writes [files] into a new folder. */
fun folderWith(vararg files: Pair<String, String>): Path =
  Files.createTempDirectory("lsp").also { root ->
    files.forEach { (name, text) -> Files.writeString(root.resolve(name).also { Files.createDirectories(it.parent) }, text) }
  }

/** Starts clangd-19 on [folder], as a caller of the library does. */
internal suspend fun CoroutineScope.clangd(folder: Path, options: (SessionOptions) -> SessionOptions = { it }): ServerSession =
  ServerSession.start(this, options(SessionOptions(ServerCommand(listOf("clangd-19"), folder))))

/** Opens [name] of [folder] with the text it holds on disk. */
internal suspend fun ServerSession.open(folder: Path, name: String, languageId: String = "c"): DocumentWrapper =
  openDocument(uri(folder, name), languageId, Files.readString(folder.resolve(name)))

/** Opens [name] and waits for the first diagnostics pushed for it that match [match]. */
internal suspend fun ServerSession.pushedFor(folder: Path, name: String, languageId: String, match: (DocumentDiagnostics) -> Boolean = { true }) =
  coroutineScope {
    val pushed = async(start = CoroutineStart.UNDISPATCHED) { diagnosticEvents.first { it.uri == uri(folder, name) && match(it) } }
    open(folder, name, languageId)
    withTimeout(60.seconds) { pushed.await() }
  }

fun uri(folder: Path, name: String) = folder.resolve(name).toUri().toString()

/** The position of the [occurrence]th [needle] in [text], plus [shift] characters. */
fun positionOf(text: String, needle: String, shift: Int = 0, occurrence: Int = 1): Position {
  var offset = -1
  repeat(occurrence) { offset = text.indexOf(needle, offset + 1) }
  check(offset >= 0) { "$needle is not in the text" }
  offset += shift
  return Position(text.take(offset).count { it == '\n' }, offset - text.lastIndexOf('\n', offset - 1) - 1)
}

/** Starts a server that the build installed from npm on [folder]. */
internal suspend fun CoroutineScope.npmServer(name: String, folder: Path, settings: Map<String, Any> = emptyMap()): ServerSession {
  val executable = Path.of("src/test/npm/node_modules/.bin", name).toAbsolutePath().toString()
  return ServerSession.start(this, SessionOptions(ServerCommand(listOf(executable, "--stdio"), folder), settings = settings))
}

/** Starts the stand-in server of stubs/ on [folder] in a JVM of its own. */
internal suspend fun CoroutineScope.standIn(folder: Path, options: (SessionOptions) -> SessionOptions = { it }): ServerSession {
  val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
  val command = ServerCommand(listOf(java, "-cp", System.getProperty("java.class.path"), "StandInServerKt"), folder)
  return ServerSession.start(this, options(SessionOptions(command)))
}
