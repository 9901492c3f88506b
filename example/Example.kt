/*
 * Starts a clangd-19 server on the example C folder, opens main.c and asks it where the call
 * `area(r)` is defined and what its hover says, then prints any diagnostics clangd pushes. Every
 * request goes through the one session, using the document handle that openDocument returns. The
 * session is shut down at the end.
 */
import app.lsp.ServerSession
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.Position

/** Starts clangd-19 on example/c, asks about the call of `area` in main.c, and shuts it down. */
fun main() = runBlocking {
  val folder = Path.of("example/c").toAbsolutePath()
  val session = ServerSession.start(this, SessionOptions(ServerCommand(listOf("clangd-19"), folder)))
  val file = folder.resolve("main.c")
  val uri = file.toUri().toString()
  val text = Files.readString(file)
  val document = session.openDocument(uri, "c", text)
  val offset = text.indexOf("area(r)")
  // The position is counted in UTF-16 units, as Kotlin strings are. The line is the number of
  // newlines before the offset. The column is the distance from the last newline before it. For
  // example, in "int\nx area(r)" the offset is 6, the newline is at 3, and the column is 6 - 3 - 1
  // = 2. On the first line lastIndexOf gives -1, so the column is the offset itself.
  val position = Position(text.take(offset).count { it == '\n' }, offset - text.lastIndexOf('\n', offset) - 1)
  val targets = session.findDefinition(document, position).targets
  targets.forEach { println("definition of area: ${it.uri} line ${it.range.start.line + 1}, column ${it.range.start.character + 1}") }
  println("hover: ${session.hover(document, position)?.contents?.right?.value}")
  // clangd pushes a file's diagnostics once it has parsed it.
  val pushed = withTimeoutOrNull(20.seconds) {
    // Polls every 100 ms. If nothing arrives within 20 seconds, withTimeoutOrNull makes pushed
    // null and no diagnostic is printed.
    while (session.diagnosticsFor(uri) == null) delay(100)
    session.diagnosticsFor(uri)
  }
  pushed?.diagnostics?.forEach { println("diagnostic at line ${it.range.start.line + 1}: ${it.message.left}") }
  session.shutdown()
}
