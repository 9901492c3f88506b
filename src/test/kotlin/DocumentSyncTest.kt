/*
 * Checks how open documents are kept in step with clangd. Reopening a URI with new text sends a
 * change and raises the version, and older handles become stale. A language change restarts the
 * version, and flushing drops the content. Other checks cover changes that split CRLF or surrogate
 * pairs, positions that fall outside or inside a character, and eviction under count and character
 * limits.
 */
import app.lsp.SessionLimits
import app.lsp.TextEditApplier
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerFailure.Kind
import com.altatix.languageserver.SourceDocument
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextEdit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DocumentSyncTest {
  /**
   * Runs the suspending block, expects a LanguageServerFailure and returns only its kind.
   */
  private fun failure(block: suspend () -> Unit) = assertThrows<LanguageServerFailure> { runBlocking { block() } }.kind

  @Test
  fun `documents open, change incrementally, reopen, go stale and close`() = runBlocking {
    val folder = folderWith("a.c" to "int a;\n")
    val session = clangd(folder)
    val uri = uri(folder, "a.c")
    val first = session.open(folder, "a.c")
    assertEquals(1, first.version)
    val changedText = "int a;\nint bee = a;\n"
    // The URI is already open, so this sends a change and the version rises from 1 to 2.
    val second = session.openDocument(uri, "c", changedText)
    assertEquals(2, second.version)
    assertEquals(changedText, session.readContent(uri))
    // clangd resolves the use on the added line only if it applied the change as sent.
    val target = session.findDefinition(second, positionOf(changedText, "a;", occurrence = 2)).targets.single()
    assertEquals(Position(0, 4), target.selectionRange.start)
    assertFalse(session.checkDocumentCurrent(first))
    assertEquals(Kind.STALE_DOCUMENT, failure { session.hover(first, Position(0, 4)) })
    // With a different language id the document starts again at version 1.
    assertEquals(1, session.openDocument(uri, "cpp", changedText).version)
    session.flushDocument(uri)
    assertNull(session.readContent(uri))
    session.shutdown()
  }

  @Test
  fun `incremental changes keep CRLF and surrogate pairs whole`() {
    // Each pair differs inside a CRLF or inside a surrogate pair. A change range that cut through
    // either would fail check or apply to the wrong text.
    for ((old, new) in listOf("a\r\nb" to "a\r\r\nb", "a\uD83D\uDE00b" to "a\uD83D\uDE03b")) {
      val document = SourceDocument("file:///t.c", "c", 1, old)
      val change = document.changeTo(new)
      document.check(change.range.start)
      document.check(change.range.end)
      assertEquals(new, TextEditApplier.applyEdits(old, listOf(TextEdit(change.range, change.text))))
    }
  }

  @Test
  fun `positions past a line end or inside a surrogate pair are invalid`() = runBlocking {
    val folder = folderWith("a.c" to "int a; // \uD83D\uDE00\n")
    val session = clangd(folder)
    val document = session.open(folder, "a.c")
    // The line "int a; // " takes 10 units and the emoji takes 10 and 11, so the line ends at 12.
    // Character 13 lies past the end, and 11 lies between the two halves of the pair.
    assertEquals(Kind.INVALID_POSITION, failure { session.hover(document, Position(0, 13)) })
    assertEquals(Kind.INVALID_POSITION, failure { session.hover(document, Position(0, 11)) })
    session.shutdown()
  }

  @Test
  fun `the least recently used document is evicted past the count or character budget`() = runBlocking {
    val folder = folderWith("a.c" to "int a;\n", "b.c" to "int b;\n", "c.c" to "int c;\n")
    // With two documents allowed, opening c.c evicts a.c, the least recently used one, and keeps
    // b.c.
    val byCount = clangd(folder) { it.copy(limits = SessionLimits(maxOpenDocuments = 2)) }
    val a = byCount.open(folder, "a.c")
    byCount.open(folder, "b.c")
    byCount.open(folder, "c.c")
    assertFalse(byCount.checkDocumentCurrent(a))
    assertTrue(byCount.readContent(uri(folder, "b.c")) != null)
    byCount.shutdown()
    // Each file is 7 characters, so two files make 14, which is over 13, and opening c.c evicts
    // b.c. "int big = 1;\n" has 13 characters, which is over the per-document limit of 10, so
    // opening it fails with LIMIT.
    val byCharacters = clangd(folder) { it.copy(limits = SessionLimits(maxDocumentCharacters = 10, maxSessionCharacters = 13)) }
    val b = byCharacters.open(folder, "b.c")
    byCharacters.open(folder, "c.c")
    assertFalse(byCharacters.checkDocumentCurrent(b))
    assertEquals(Kind.LIMIT, failure { byCharacters.openDocument(uri(folder, "big.c"), "c", "int big = 1;\n") })
    byCharacters.shutdown()
  }
}
