/*
 * Runs npm-installed servers alongside clangd. The CSS server answers pulled diagnostics while
 * clangd refuses them. Pyright obeys the settings it is served, resolves completion documentation,
 * lists outgoing calls and rechecks an open file after a file-change notification. The last test
 * drives WorkspaceClient without any server: diagnostic registrations are switched on and off, and
 * dotted configuration sections are looked up in the settings map.
 */
import app.lsp.WorkspaceClient
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerFailure.Kind
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionTriggerKind
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Registration
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.Unregistration
import org.eclipse.lsp4j.UnregistrationParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NpmServersTest {
  @Test
  fun `diagnostics on request come from the css server and clangd refuses them`() = runBlocking {
    val folder = folderWith("style.css" to "a { color: red;; }\n.b { colr: blue; }\n")
    // The map becomes the settings the server can read, here with CSS validation turned on.
    val css = npmServer("vscode-css-language-server", folder, mapOf("css" to mapOf("validate" to true)))
    val items = css.diagnostics(css.open(folder, "style.css", "css"))!!
    assertEquals(listOf(1), items.map { it.range.start.line })
    assertTrue("colr" in items.single().message.left, items.single().message.left)
    css.shutdown()
    val cFolder = folderWith("a.c" to "int a;\n")
    val clangd = clangd(cFolder)
    // clangd refuses a pulled diagnostic request, so it fails as UNSUPPORTED.
    val refused = assertThrows<LanguageServerFailure> { runBlocking { clangd.diagnostics(clangd.open(cFolder, "a.c")) } }
    assertEquals(Kind.UNSUPPORTED, refused.kind)
    clangd.shutdown()
  }

  @Test
  fun `settings are served to pyright and decide what it reports`() = runBlocking {
    val folder = folderWith("typed.py" to "count: int = \"three\"\n")
    // The file assigns a string to an int. Off mode reports nothing and strict mode reports one
    // error.
    for ((mode, expected) in listOf("off" to 0, "strict" to 1)) {
      val session = npmServer("pyright-langserver", folder, mapOf("python" to mapOf("analysis" to mapOf("typeCheckingMode" to mode))))
      assertEquals(expected, session.pushedFor(folder, "typed.py", "python").diagnostics.size, mode)
      session.shutdown()
    }
  }

  @Test
  fun `completion items are resolved by pyright and kept as they are by clangd`() = runBlocking {
    val text = "def greet(name):\n    \"\"\"Say hello to someone.\"\"\"\n    return name\n\ngre\n"
    val folder = folderWith("hello.py" to text)
    val pyright = npmServer("pyright-langserver", folder)
    val document = pyright.open(folder, "hello.py", "python")
    val item = pyright.complete(document, Position(4, 3), CompletionContext(CompletionTriggerKind.Invoked)).items.single { it.label == "greet" }
    // The unresolved item has no documentation yet. Resolving it fills in the docstring.
    assertNull(item.documentation)
    assertTrue("Say hello to someone." in pyright.resolveCompletion(item).documentation.right.value)
    pyright.shutdown()
    val clangd = clangd(folderWith())
    // clangd returns the item unchanged, so it equals the one pyright gave.
    assertEquals(item, clangd.resolveCompletion(item))
    clangd.shutdown()
  }

  @Test
  fun `outgoing calls list the functions a python function calls`() = runBlocking {
    val text = "def first():\n    return 1\n\ndef second():\n    return 2\n\ndef both():\n    return first() + second()\n"
    val folder = folderWith("calls.py" to text)
    val session = npmServer("pyright-langserver", folder)
    val document = session.open(folder, "calls.py", "python")
    val both = session.callHierarchyAt(document, positionOf(text, "both")).single()
    val calls = session.outgoingCalls(both).associate { call -> call.item.name to call.ranges.map { it.start } }
    // "    return " is 11 characters long, so first() starts at 11 and second() starts 10 later,
    // at 21.
    assertEquals(mapOf("first" to listOf(Position(7, 11)), "second" to listOf(Position(7, 21))), calls)
    session.shutdown()
  }

  @Test
  fun `a changed file on disk makes pyright check the open file again`() = runBlocking {
    val folder = folderWith("lib.py" to "def value() -> int:\n    return 1\n", "main.py" to "from lib import value\n\nname: str = value()\n")
    val session = npmServer("pyright-langserver", folder)
    assertEquals(1, session.pushedFor(folder, "main.py", "python") { it.diagnostics.isNotEmpty() }.diagnostics.size)
    // The collector subscribes before lib.py changes, so the cleared event cannot slip past.
    val republished = async(start = CoroutineStart.UNDISPATCHED) {
      session.diagnosticEvents.first { it.uri == uri(folder, "main.py") && it.diagnostics.isEmpty() }
    }
    Files.writeString(folder.resolve("lib.py"), "def value() -> str:\n    return \"one\"\n")
    // lib.py now returns str, which matches main.py's annotation, so pyright publishes empty
    // diagnostics once it rechecks.
    session.notifyFilesChanged(mapOf(uri(folder, "lib.py") to FileChangeType.Changed))
    withTimeout(60.seconds) { republished.await() }
    session.shutdown()
  }

  @Test
  fun `diagnostic registrations switch pulled diagnostics and configuration walks the settings`() {
    val settings = mapOf("python" to mapOf("analysis" to mapOf("typeCheckingMode" to "strict")))
    val client = WorkspaceClient(SessionOptions(ServerCommand(listOf("server"), Path.of(".")), settings = settings)) {}
    client.registerCapability(RegistrationParams(listOf(Registration("pull", "textDocument/diagnostic"))))
    // The flag follows registrations of textDocument/diagnostic. Unregistering the same id clears
    // it.
    assertTrue(client.hasDiagnosticRegistrations)
    client.unregisterCapability(UnregistrationParams(listOf(Unregistration("pull", "textDocument/diagnostic"))))
    assertTrue(!client.hasDiagnosticRegistrations)
    val sections = listOf("python.analysis.typeCheckingMode", "python.missing.node", "")
    val answer = client.configuration(ConfigurationParams(sections.map { ConfigurationItem().apply { section = it } })).get()
    // A dotted section walks the nested maps. A missing key gives null, and an empty section gives
    // the whole settings map.
    assertEquals(listOf("strict", null, settings), answer)
  }
}
