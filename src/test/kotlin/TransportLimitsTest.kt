/*
 * Checks that a ServerSession fails with Kind.LIMIT when a SessionLimits bound is broken, either
 * by a header read at start or by too many requests waiting for answers. The first two tests use
 * sh as the server, which prints a prepared header and then sleeps, so the failure can come only
 * from reading that header.
 */
import app.lsp.ServerSession
import app.lsp.SessionLimits
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerFailure.Kind
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TransportLimitsTest {
  /** Starts a server that prints [output] on stdout and then waits. */
  private fun startFailure(output: String, limits: SessionLimits) = assertThrows<LanguageServerFailure> {
    runBlocking {
      // The doubled backslashes leave \r\n for printf to turn into CR LF, and sleep keeps the
      // process alive for 10 seconds.
      val command = ServerCommand(listOf("sh", "-c", "printf '$output'; sleep 10"), folderWith())
      ServerSession.start(this, SessionOptions(command, limits = limits))
    }
  }

  @Test
  fun `a message over maxMessageBytes fails with LIMIT`() {
    // The header announces 200000 bytes, twice the limit, and no body follows, so the announced
    // length alone is expected to fail.
    assertEquals(Kind.LIMIT, startFailure("Content-Length: 200000\\r\\n\\r\\n", SessionLimits(maxMessageBytes = 100_000)).kind)
  }

  @Test
  fun `a header over maxHeaderBytes fails with LIMIT`() {
    // "X-Padding: " plus 300 x's makes a 311-byte header line, over the 256-byte limit.
    assertEquals(Kind.LIMIT, startFailure("X-Padding: ${"x".repeat(300)}\\r\\n", SessionLimits(maxHeaderBytes = 256)).kind)
  }

  @Test
  fun `more than maxPendingRequests unanswered requests fail with LIMIT`() = runBlocking {
    val folder = folderWith("a.c" to "int twice(int x) { return 2 * x; }\n")
    val session = clangd(folder) { it.copy(limits = SessionLimits(maxPendingRequests = 1)) }
    val document = session.open(folder, "a.c")
    // Three hovers start together against a limit of one pending request, so at least one is
    // expected to fail. The call to first throws if none does.
    val failures = List(3) {
      async { runCatching { session.hover(document, positionOf(document.document.text, "twice")) }.exceptionOrNull() }
    }.awaitAll()
    assertEquals(Kind.LIMIT, (failures.first { it != null } as LanguageServerFailure).kind)
    session.shutdown()
  }
}
