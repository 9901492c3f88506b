/*
 * Runs clangd through a session and checks several traffic paths. A tweak command runs and an
 * unknown one is refused. A registered extension method is answered and an unregistered one is
 * refused. Server notifications reach the callback, and a configuration notification changes
 * diagnostics. A second test watches readiness go busy while clangd builds its background index
 * from a compile_commands.json, then become idle again.
 */
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerFailure.Kind
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CommandsTest {
  /**
   * Declared once so that it can be handed to the session's extensions and also called through
   * callExtension.
   */
  private val switch = JsonRpcMethod.request("textDocument/switchSourceHeader", String::class.java, TextDocumentIdentifier::class.java)

  @Test
  fun `commands, extensions and notifications pass between client and clangd`() = runBlocking {
    // a.c includes a.h and stops with #error unless FLAG is defined, so clangd's first parse
    // reports that error.
    val folder = folderWith("a.c" to "#include \"a.h\"\n#ifndef FLAG\n#error no flag\n#endif\nint b;\n", "a.h" to "int a;\n")
    val notified = CopyOnWriteArrayList<String>()
    val session = clangd(folder) {
      // Registers the switch method, asks clangd for file-status notifications and records the
      // method name of every notification received.
      it.copy(extensions = listOf(switch), initializationOptions = mapOf("clangdFileStatus" to true), notifications = { method, _ -> notified += method })
    }
    val uri = uri(folder, "a.c")
    val document = session.open(folder, "a.c")
    val tweak = mapOf("file" to uri, "selection" to Range(Position(4, 4), Position(4, 4)), "tweakID" to "DumpAST")
    assertEquals("Tweak applied.", session.executeCommand("clangd.applyTweak", listOf(tweak)))
    val unknown = assertThrows<LanguageServerFailure> { runBlocking { session.executeCommand("clangd.unknown") } }
    assertEquals(Kind.UNSUPPORTED, unknown.kind)
    // clangd answers the switch from a.c with the URI of the header it includes.
    assertEquals(uri(folder, "a.h"), session.callExtension<String>(switch, TextDocumentIdentifier(uri)))
    val other = JsonRpcMethod.request("textDocument/ast", Any::class.java, Any::class.java)
    // textDocument/ast was not passed in extensions, so calling it fails as UNSUPPORTED.
    assertEquals(Kind.UNSUPPORTED, assertThrows<LanguageServerFailure> { runBlocking { session.callExtension<Any>(other, null) } }.kind)
    assertTrue("textDocument/clangd.fileStatus" in notified, notified.toString())
    // The notification gives clangd the file's flags; with FLAG defined the #error is gone.
    val cleared = async(start = CoroutineStart.UNDISPATCHED) { session.diagnosticEvents.first { it.uri == uri && it.diagnostics.isEmpty() } }
    val command = mapOf("workingDirectory" to folder.toString(), "compilationCommand" to listOf("clang", "-DFLAG", "-c", folder.resolve("a.c").toString()))
    session.notifyServer("workspace/didChangeConfiguration", mapOf("settings" to mapOf("compilationDatabaseChanges" to mapOf(folder.resolve("a.c").toString() to command))))
    withTimeout(20.seconds) { cleared.await() }
    // A configuration notification does not touch the document, so the handle is still current.
    assertTrue(session.checkDocumentCurrent(document))
    session.shutdown()
  }

  @Test
  fun `clangd's background index turns readiness busy and back`() = runBlocking {
    val folder = folderWith("a.c" to "int a;\n", "b.c" to "int b;\n")
    // Two entries give the background index files to work on, which makes readiness report a busy
    // task.
    val entries = listOf("a.c", "b.c").joinToString(",") { """{"directory":"$folder","file":"$it","arguments":["clang","-c","$it"]}""" }
    Files.writeString(folder.resolve("compile_commands.json"), "[$entries]")
    val session = clangd(folder)
    // The collector subscribes before the file is opened, so the first busy state is seen.
    val busy = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { session.readiness.first { it.busy } }
    session.open(folder, "a.c")
    assertTrue(withTimeout(20.seconds) { busy.await() }.task != null)
    assertTrue(session.awaitIdle(0.seconds, 20.seconds))
    assertTrue(session.whenReady(20.seconds, 0.seconds))
    session.shutdown()
  }
}
