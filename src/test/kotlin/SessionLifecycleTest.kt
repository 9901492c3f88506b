/*
 * Covers a session's lifecycle. Starting clangd leaves the session ready with features read from
 * clangd's answer. Start fails with START for a missing folder and carries stderr when the server
 * exits during initialization. Shutdown stops the process, can be called again and leaves the
 * session closed to further requests.
 */
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerFailure.Kind
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import com.altatix.languageserver.SessionStatus.Phase
import app.lsp.ServerSession
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Path

class SessionLifecycleTest {
  @Test
  fun `start initializes clangd and reads its features`() = runBlocking {
    val session = clangd(folderWith("a.c" to "int a;\n"))
    // start returns a session that has already been initialized, so its phase is READY.
    assertEquals(Phase.READY, session.status.value.phase)
    with(session.features) {
      assertTrue(definition)
      assertEquals(true, rename?.prepare)
      assertTrue("function" in semanticTokens!!.tokenTypes)
      assertEquals(TextDocumentSyncKind.Incremental, synchronization)
      assertTrue("clangd.applyTweak" in commands)
    }
    session.shutdown()
  }

  @Test
  fun `a missing folder fails with START and a server that dies in initialization carries its stderr`() = runBlocking {
    val missing = assertThrows<LanguageServerFailure> {
      runBlocking { clangd(Path.of("/nonexistent/folder")) }
    }
    assertEquals(Kind.START, missing.kind)
    // The shell writes a line to stderr and exits with code 3 before any initialize answer is
    // sent.
    val dying = assertThrows<LanguageServerFailure> {
      runBlocking {
        ServerSession.start(this, SessionOptions(ServerCommand(listOf("sh", "-c", "echo 'fatal: no index' >&2; exit 3"), folderWith())))
      }
    }
    // Either kind is accepted here. Both must carry the stderr text in the message and in output.
    assertTrue(dying.kind == Kind.INITIALIZE || dying.kind == Kind.TRANSPORT, dying.kind.name)
    assertTrue("fatal: no index" in dying.message!!, dying.message)
    assertTrue("fatal: no index" in dying.output)
  }

  @Test
  fun `shutdown ends the process, repeats quietly and closes the session`() = runBlocking {
    val folder = folderWith("a.c" to "int a;\n")
    val session = clangd(folder)
    // The process handle is taken before shutdown so that its liveness can be checked afterwards.
    val process = ProcessHandle.of(session.uptime).get()
    session.shutdown()
    assertEquals(Phase.CLOSED, session.status.value.phase)
    assertFalse(process.isAlive)
    // A second shutdown returns without throwing.
    session.shutdown()
    val closed = assertThrows<LanguageServerFailure> { runBlocking { session.open(folder, "a.c") } }
    // After shutdown, requests fail as CLOSED.
    assertEquals(Kind.CLOSED, closed.kind)
  }
}
