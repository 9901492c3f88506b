/*
 * Drives StandInServer through a ServerSession to check inline completion, document content,
 * resolved code actions, and how readiness reports progress and build problems. It also feeds
 * BuildFailureReporter and WorkspaceClient hand-made events directly. Each session test writes a
 * folder with folderWith, starts the server with standIn, and shuts the session down at the end.
 * Expected values follow from what StandInServer computes from the files and requests it is sent.
 */
import app.lsp.BuildFailureReporter
import app.lsp.ErrorDetails
import app.lsp.TextEditApplier
import app.lsp.WorkspaceClient
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerFailure.Kind
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import com.google.gson.JsonElement
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.WorkspaceFolder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StandInJobsTest {
  /**
   * Names notes.txt as a source, so StandInServer's import succeeds in every test that also writes
   * notes.txt.
   */
  private val build = "build.gradle.kts" to "sources(file(\"notes.txt\"))\n"

  @Test
  fun `inline completion finishes a word of the document with the request's trigger and formatting`() = runBlocking {
    val text = "alphabet soup\nalp"
    val folder = folderWith(build, "notes.txt" to text)
    val session = standIn(folder)
    val document = session.openDocument(uri(folder, "notes.txt"), "plaintext", text)
    val explicit = session.inlineCompletions(document, Position(1, 3), true, FormattingOptions(4, true)).single()
    assertEquals("habet", explicit.insertText.left)
    // StandInServer echoes trigger kind, tab size and insertSpaces as the command's arguments, so
    // the true flag is expected to arrive as Invoked and the options as 4 and true.
    assertEquals(listOf("Invoked", "4", "true"), explicit.command.arguments.map { (it as JsonElement).asString })
    // With false, the trigger is expected as Automatic and the other options as 2 and false.
    val automatic = session.inlineCompletions(document, Position(1, 3), false, FormattingOptions(2, false)).single()
    assertEquals(listOf("Automatic", "2", "false"), automatic.command.arguments.map { (it as JsonElement).asString })
    session.shutdown()
  }

  @Test
  fun `document content is read from a jar entry and an unlisted scheme is refused`() = runBlocking {
    val folder = folderWith(build, "notes.txt" to "")
    val jar = folder.resolve("lib.jar")
    // The jar holds one entry, which is read back through a jar:file URI that StandInServer opens
    // as a URL.
    JarOutputStream(Files.newOutputStream(jar)).use {
      it.putNextEntry(JarEntry("pkg/Greeting.txt"))
      it.write("Hello from the jar\n".toByteArray())
    }
    val session = standIn(folder)
    assertEquals("Hello from the jar\n", session.fetchDocumentContent("jar:${jar.toUri()}!/pkg/Greeting.txt"))
    // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking.
    // StandInServer registered only the jar scheme, so the zip URI is expected to be refused as
    // UNSUPPORTED.
    val refused = assertThrows<LanguageServerFailure> { runBlocking { session.fetchDocumentContent("zip:${jar.toUri()}!/pkg/Greeting.txt") } }
    assertEquals(Kind.UNSUPPORTED, refused.kind)
    session.shutdown()
  }

  @Test
  fun `a code action without an edit is resolved into the edit the server computes`() = runBlocking {
    val text = "clean\ntrailing   \n"
    val folder = folderWith(build, "notes.txt" to text)
    val session = standIn(folder)
    val document = session.openDocument(uri(folder, "notes.txt"), "plaintext", text)
    val action = session.codeActions(document, Range(Position(0, 0), Position(1, 0))).single()
    assertNull(action.right.edit)
    val edits = session.applyCodeAction(action)
    // Resolving makes an edit from (1, 8) to (1, 11) with empty text, which drops the three
    // blanks.
    assertEquals("clean\ntrailing\n", TextEditApplier.applyEdits(text, edits.single().edits))
    session.shutdown()
  }

  @Test
  fun `language status reports show as readiness and problems`() = runBlocking {
    // With the build file, notes.txt, binary.dat and five more files, StandInServer walks eight
    // files in name order, so the third, at index 2, reports 2 * 100 / 8 = 25%.
    val files = (1..5).map { "file$it.txt" to "text $it\n" }.toTypedArray()
    val folder = folderWith(build, "notes.txt" to "", *files)
    // These two bytes are not valid UTF-8, so StandInServer's decoding fails and it sends WARNING.
    // The session is expected to show that as the problem checked below.
    Files.write(folder.resolve("binary.dat"), byteArrayOf(0xC3.toByte(), 0x28))
    // At 200 ms per file, indexing eight files takes about 1.6 s, long enough for the 100 ms waits
    // below to time out and return false.
    val session = standIn(folder) { it.copy(initializationOptions = mapOf("millisPerFile" to 200)) }
    val indexing = withTimeout(30.seconds) { session.readiness.first { it.task == "Indexing files (25%)" } }
    assertTrue(indexing.busy)
    assertFalse(session.awaitIdle(0.seconds, 100.milliseconds))
    assertFalse(session.whenReady(100.milliseconds, 0.seconds))
    assertTrue(session.awaitIdle(0.seconds, 30.seconds))
    assertEquals(
      "The build was not imported whole: what the server could not resolve is shown on the build file.",
      session.readiness.value.problem,
    )
    session.shutdown()
    // The folder gone does not exist, so StandInServer's index sends an Error status instead of
    // progress.
    val missing = standIn(folder) { it.copy(folders = listOf(WorkspaceFolder(folder.resolve("gone").toUri().toString(), "gone"))) }
    withTimeout(30.seconds) { missing.readiness.first { it.problem == "A workspace folder cannot be read" } }
    missing.shutdown()
  }

  @Test
  fun `a failed build import shows as a problem until the mended build file is imported again`() = runBlocking {
    // Only the build file exists, so indexing covers one file and reports 0%, and the import fails
    // on missing.txt.
    val folder = folderWith("build.gradle.kts" to "sources(file(\"missing.txt\"))\n")
    val session = standIn(folder) { it.copy(initializationOptions = mapOf("millisPerFile" to 200)) }
    withTimeout(30.seconds) { session.readiness.first { it.task == "Indexing files (0%)" } }
    assertTrue(session.awaitIdle(0.seconds, 30.seconds))
    // The import log's two cause lines are expected joined with a space and without their "> ",
    // after the Gradle load message.
    assertEquals(
      "The Gradle build could not be loaded: Could not read 'missing.txt' named in build.gradle.kts File 'missing.txt' does not exist",
      session.readiness.value.problem,
    )
    Files.writeString(folder.resolve("build.gradle.kts"), "sources()\n")
    // StandInServer imports a folder again only when a changed build.gradle.kts sits directly in
    // it. This import now finishes, so the problem is expected to clear.
    session.notifyFilesChanged(mapOf(uri(folder, "build.gradle.kts") to FileChangeType.Changed))
    withTimeout(30.seconds) { session.readiness.first { it.problem == null } }
    session.shutdown()
  }

  @Test
  fun `the failure report keeps the first section's first 12 causes until a build starts again`() {
    val reporter = BuildFailureReporter()
    // Fourteen causes in the first section test the cap: only causes 1 to 12 are expected, and the
    // second section's later failure not at all.
    val causes = (1..14).joinToString("\n") { "> cause $it" }
    reporter.onEvent(mapOf("message" to "* What went wrong:\n$causes\n\n* What went wrong:\nlater failure"))
    val failed = mapOf("folders" to listOf(mapOf("status" to "FAILED", "tool" to "maven")))
    assertEquals("The Maven build could not be loaded: " + (1..12).joinToString(" ") { "cause $it" }, reporter.buildFailureMessage(failed))
    // An event with started set is expected to drop the kept causes, leaving only the bare
    // message.
    reporter.onEvent(mapOf("started" to true))
    assertEquals("The Maven build could not be loaded.", reporter.buildFailureMessage(failed))
  }

  @Test
  fun `a status message's leading percentage moves behind its phase`() {
    // Built without a server, the client is fed language/status details by hand.
    val client = WorkspaceClient(SessionOptions(ServerCommand(listOf("server"), Path.of(".")))) {}
    // "45% Loading - Indexing files..." is expected to become the phase after the dash, without
    // its dots, followed by the percentage in brackets.
    client.languageStatus(ErrorDetails().apply { type = "Starting"; message = "45% Loading - Indexing files..." })
    assertEquals("Indexing files (45%)", client.readiness.value.task)
    // An Error status is expected to end busy and to set its message as the problem.
    client.languageStatus(ErrorDetails().apply { type = "Error"; message = "Broken project" })
    assertEquals(false to "Broken project", client.readiness.value.busy to client.readiness.value.problem)
  }
}
