/*
 * Checks text-edit planning against clangd and against hand-built workspace edits. The clangd
 * tests open files in a temporary folder and ask the server for code actions or a rename. They
 * then apply the returned DocumentEdits to the original text and compare the result. The last two
 * tests start no server and call WorkspaceEditConverter and TextEditApplier directly.
 */
import app.lsp.TextEditApplier
import app.lsp.WorkspaceEditConverter
import com.altatix.languageserver.DocumentEdits
import com.altatix.languageserver.FileOperation
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerFailure.Kind
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.SnippetTextEdit
import org.eclipse.lsp4j.StringValue
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EditsTest {
  /**
   * Flattens the edits of every document into one list for a single text, so callers must pass
   * only that text's edits, as the rename test does by filtering on uri.
   */
  private fun apply(text: String, edits: List<DocumentEdits>) = TextEditApplier.applyEdits(text, edits.flatMap { it.edits })

  @Test
  fun `a diagnostic's fix and a tweak's command return their edits, and an unasked applyEdit is refused`() = runBlocking {
    // The missing semicolon after "1" gives clangd one diagnostic, whose quick fix inserts it.
    val text = "int main(void) { int x = 1 return x; }\n"
    val tweak = "#define ONE 1\nint one(int x) { return ONE + 2 * x; }\n"
    val folder = folderWith("fix.c" to text, "tweak.cpp" to tweak)
    val session = clangd(folder)
    val document = session.open(folder, "fix.c")
    session.hover(document, Position(0, 4))
    val diagnostic = session.diagnosticsFor(document.uri)!!.diagnostics.single()
    // The fix is taken from the right side of the Either, which holds a CodeAction rather than a
    // bare Command.
    val fix = session.codeActions(document, diagnostic.range, listOf(diagnostic)).single { it.isRight }
    assertEquals("int main(void) { int x = 1; return x; }\n", apply(text, session.applyCodeAction(fix)))
    val cpp = session.open(folder, "tweak.cpp", "cpp")
    val at = positionOf(tweak, "ONE +")
    val expand = session.codeActions(cpp, Range(at, at)).single { it.right?.title == "Expand macro 'ONE'" }
    assertEquals("clangd.applyTweak", expand.right.command.command)
    assertEquals("#define ONE 1\nint one(int x) { return 1 + 2 * x; }\n", apply(tweak, session.applyCodeAction(expand)))
    // assertThrows takes a plain lambda, so the suspending call needs its own runBlocking; sending
    // the tweak's command unasked ends in a failure of Kind.REMOTE.
    val refused = assertThrows<LanguageServerFailure> {
      runBlocking { session.executeCommand(expand.right.command.command, expand.right.command.arguments) }
    }
    assertEquals(Kind.REMOTE, refused.kind)
    session.shutdown()
  }

  @Test
  fun `rename prepares the name's range and plans edits that rename every use`() = runBlocking {
    val files = mapOf(
      "count.h" to "int count(int n);\n",
      "count.c" to "#include \"count.h\"\nint count(int n) { return n ? count(n - 1) + 1 : 0; }\n",
    )
    val folder = folderWith(*files.toList().toTypedArray())
    // The -xc flag makes clangd parse both files, the header included, as C.
    Files.writeString(folder.resolve("compile_flags.txt"), "-xc\n")
    val session = clangd(folder)
    session.hover(session.open(folder, "count.h"), Position(0, 4))
    val document = session.open(folder, "count.c")
    val at = positionOf(files.getValue("count.c"), "count(n - 1)")
    // The prepared range spans the five characters of "count" in the recursive call.
    assertEquals(Range(at, Position(at.line, at.character + 5)), session.prepareRename(document, at)!!.range)
    val plan = session.planRename(document, at, "tally")
    // Every "count(" becomes "tally(", covering the declaration, the definition and the recursive
    // call.
    for ((name, text) in files) {
      val edits = plan.documents.filter { it.uri == uri(folder, name) }
      assertEquals(text.replace("count(", "tally("), apply(text, edits), name)
    }
    session.shutdown()
  }

  @Test
  fun `workspace edits prefer documentChanges, insert the text of snippets, keep file operations in order and refuse them as document edits`() {
    val edit = TextEdit(Range(Position(0, 0), Position(0, 1)), "b")
    // Snippet syntax reduces to plain text: ${1:x} gives x, the choice ${2|a,b|} gives its first
    // option a, \$ gives a literal $, and $0 gives nothing, so "f(x, a) $".
    val snippet = SnippetTextEdit(Range(Position(1, 0), Position(1, 0)), StringValue("snippet", "f(\${1:x}, \${2|a,b|}) \\\$\$0"))
    val changes = listOf<Either<TextDocumentEdit, ResourceOperation>>(
      Either.forRight(CreateFile("file:///new.c")),
      Either.forLeft(TextDocumentEdit(VersionedTextDocumentIdentifier("file:///a.c", 1), listOf(Either.forLeft<TextEdit, SnippetTextEdit>(edit), Either.forRight(snippet)))),
      Either.forRight(DeleteFile("file:///old.c")),
    )
    // The changes map is set next to documentChanges, and ignored.c must not appear in the plan.
    val workspaceEdit = WorkspaceEdit(changes).apply { this.changes = mapOf("file:///ignored.c" to listOf(edit)) }
    val plan = WorkspaceEditConverter.buildWorkspacePlan(workspaceEdit)
    assertEquals(
      listOf(FileOperation.Create("file:///new.c", false, false), DocumentEdits("file:///a.c", listOf(edit, TextEdit(snippet.range, "f(x, a) $"))), FileOperation.Delete("file:///old.c", false, false)),
      plan.steps,
    )
    // Because the edit holds file operations, flattening it to document edits fails with
    // UNSUPPORTED.
    assertEquals(Kind.UNSUPPORTED, assertThrows<LanguageServerFailure> { WorkspaceEditConverter.toDocumentEdits(workspaceEdit) }.kind)
  }

  @Test
  fun `text edits apply in any order, may touch, and may not overlap`() {
    fun edit(from: Int, to: Int, text: String) = TextEdit(Range(Position(0, from), Position(0, to)), text)
    // The edits come out of order, and (3,4) and (4,7) touch at character 4, which is allowed:
    // "one two three" becomes "one-TWO-three".
    assertEquals("one-TWO-three", TextEditApplier.applyEdits("one two three", listOf(edit(7, 8, "-"), edit(3, 4, "-"), edit(4, 7, "TWO"))))
    // (0,5) and (4,7) share character 4, so applying them fails with a message containing
    // "overlap".
    val overlap = assertThrows<LanguageServerFailure> { TextEditApplier.applyEdits("one two", listOf(edit(0, 5, "x"), edit(4, 7, "y"))) }
    assertTrue(overlap.message!!.contains("overlap"))
  }
}
