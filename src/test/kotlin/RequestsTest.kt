/*
 * Asks clangd about one C file for completion, signature help, hover, highlights, inlay hints,
 * semantic tokens, pushed diagnostics and inactive preprocessor regions. One test decodes semantic
 * token data by hand against a fixed legend and needs no server.
 */
import app.lsp.SemanticTokenDecoder
import com.altatix.languageserver.InactiveLineRange
import com.altatix.languageserver.SemanticToken
import com.altatix.languageserver.SemanticTokensFeature
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds
import org.eclipse.lsp4j.CompletionContext
import org.eclipse.lsp4j.CompletionTriggerKind
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.SignatureHelpContext
import org.eclipse.lsp4j.SignatureHelpTriggerKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RequestsTest {
  /**
   * After trimIndent the lines are: 0 struct, 1 scale, 2 main, 3 the point s, 4 total =, 5 total
   * +=, 6 return.
   */
  private val text = """
    struct point { int x; int y; };
    int scale(int factor, int value) { return factor * value; }
    int main(void) {
      struct point s = {1, 2};
      int total = scale(2, s.x);
      total += s.y;
      return total;
    }
  """.trimIndent() + "\n"
  private val folder = folderWith("main.c" to text)

  @Test
  fun `completion lists a struct's fields`() = runBlocking {
    val session = clangd(folder)
    val document = session.open(folder, "main.c")
    // Until clangd has parsed the file it completes words of the text only, so a hover waits for that.
    session.hover(document, Position(0, 0))
    val context = CompletionContext(CompletionTriggerKind.TriggerCharacter, ".")
    val answer = session.complete(document, positionOf(text, "s.x", 2), context)
    // The set compares field names without regard to order, taking the label whenever no
    // filterText is given.
    assertEquals(setOf("x", "y"), answer.items.map { it.filterText ?: it.label }.toSet())
    session.shutdown()
  }

  @Test
  fun `signature help, hover, highlights and inlay hints describe the code`() = runBlocking {
    val session = clangd(folder)
    val document = session.open(folder, "main.c")
    // The position lies inside the argument list of the call to scale.
    val help = session.signatureHelp(document, positionOf(text, "2, s.x"), SignatureHelpContext(SignatureHelpTriggerKind.Invoked, false))
    assertEquals("scale(int factor, int value) -> int", help!!.signatures.single().label)
    val hover = session.hover(document, positionOf(text, "scale(2"))!!.contents.right.value
    assertTrue("function `scale`" in hover, hover)
    val highlights = session.documentHighlights(document, positionOf(text, "total"))
    assertEquals(listOf(4, 5, 6), highlights.map { it.range.start.line })
    val hints = session.inlayHints(document, Range(Position(4, 0), Position(5, 0)))
    // Each hint label is a list of parts, joined and trimmed before comparison.
    assertEquals(listOf("factor:", "value:"), hints.map { hint -> hint.label.right.joinToString("") { it.value }.trim() })
    session.shutdown()
  }

  @Test
  fun `semantic tokens are decoded with clangd's legend`() = runBlocking {
    val session = clangd(folder)
    val document = session.open(folder, "main.c")
    val scale = session.semanticTokens(document).first { it.line == 1 && it.type == "function" }
    assertEquals(SemanticToken(1, 4, 5, "function", scale.modifiers), scale)
    assertTrue("definition" in scale.modifiers || "declaration" in scale.modifiers, scale.modifiers.toString())
    session.shutdown()
  }

  @Test
  fun `the decoder follows deltas, restarts columns on a new line, reads modifier bits and skips bad types`() {
    val legend = SemanticTokensFeature(listOf("function", "variable"), listOf("declaration", "static", "readonly"), true)
    // The groups are read as delta line, delta start, length, type and modifier bits. Group one is
    // at 0:4 with length 3, type 0 is function, and bits 5 give declaration and readonly. Type 9
    // is not in the legend, so group two is skipped, but it still moves the start to 6. Group
    // three moves 3 more to 9 as a variable. Group four moves down 2 lines, so its start is 1, and
    // bits 2 give static.
    val data = listOf(0, 4, 3, 0, 5, /* bad type */ 0, 2, 1, 9, 0, 0, 3, 2, 1, 0, 2, 1, 4, 1, 2)
    assertEquals(
      listOf(
        SemanticToken(0, 4, 3, "function", listOf("declaration", "readonly")),
        SemanticToken(0, 9, 2, "variable", emptyList()),
        SemanticToken(2, 1, 4, "variable", listOf("static")),
      ),
      SemanticTokenDecoder.decodeSemanticTokens(data, legend),
    )
  }

  @Test
  fun `pushed diagnostics are kept while the file is open`() = runBlocking {
    val broken = folderWith("bad.c" to "int main(void) { return missing; }\n")
    val session = clangd(broken)
    val uri = uri(broken, "bad.c")
    // The test waits for an event that has diagnostics, skipping any empty one published earlier.
    val event = session.pushedFor(broken, "bad.c", "c") { it.diagnostics.isNotEmpty() }
    assertEquals("Use of undeclared identifier 'missing'", event.diagnostics.single().message.left)
    assertEquals(event, session.diagnosticsFor(uri))
    session.flushDocument(uri)
    // Flushing the document also drops the diagnostics stored for it.
    assertNull(session.diagnosticsFor(uri))
    session.shutdown()
  }

  @Test
  fun `inactive preprocessor blocks come back as 1-based line ranges`() = runBlocking {
    val ifdef = folderWith("cond.c" to "int a;\n#ifdef NEVER\nint b;\nint c;\n#endif\n")
    val session = clangd(ifdef)
    val uri = uri(ifdef, "cond.c")
    // The collector subscribes before the open, so the event sent on the first parse is caught.
    val event = async(start = CoroutineStart.UNDISPATCHED) { session.inactiveRegionEvents.first { it.uri == uri } }
    session.open(ifdef, "cond.c")
    assertEquals(listOf(InactiveLineRange(3, 4)), withTimeout(20.seconds) { event.await() }.regions)
    // The same regions stay stored for the URI after the event.
    assertEquals(listOf(InactiveLineRange(3, 4)), session.inactiveRegionsFor(uri)?.regions)
    session.shutdown()
  }
}
