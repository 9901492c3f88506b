/*
 * Checks that definition, declaration, reference, type-definition and implementation requests come
 * back from clangd with the right files and lines. It also checks how LocationMapper filters
 * location results. Links whose selection falls outside their range, and locations with relative
 * URIs, are dropped, and only an answer with nothing valid left fails as PROTOCOL.
 */
import app.lsp.LocationMapper
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerFailure.Kind
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class NavigationTest {
  /**
   * JUnit's default lifecycle creates a new instance for each test, so each test gets its own copy
   * of these files.
   */
  private val folder = folderWith(
    "lib.h" to "struct point { int x; };\nint twice(int x);\n",
    "lib.c" to "#include \"lib.h\"\nint twice(int x) { return 2 * x; }\n",
    "main.c" to "#include \"lib.h\"\nint main(void) { struct point p = {1}; return twice(p.x); }\n",
    "other.c" to "#include \"lib.h\"\nint other(void) { return twice(2); }\n",
    "shape.cpp" to "struct Shape { virtual int sides(); };\nstruct Square : Shape { int sides() override { return 4; } };\n",
  )

  @Test
  fun `definition, declaration, references, type definition and implementations come from clangd`() = runBlocking {
    val session = clangd(folder)
    // A hover waits until clangd has parsed, and so indexed, the other files.
    for (name in listOf("lib.c", "other.c")) session.hover(session.open(folder, name), Position(1, 4))
    val main = session.open(folder, "main.c")
    val text = main.document.text
    val call = positionOf(text, "twice")
    // Reduces each target to its file name and 0-based line. Using a set makes the result
    // independent of order.
    fun places(targets: List<com.altatix.languageserver.NavigationTarget>) =
      targets.map { it.uri.substringAfterLast('/') to it.selectionRange.start.line }.toSet()
    assertEquals(setOf("lib.c" to 1), places(session.findDefinition(main, call).targets))
    assertEquals(setOf("lib.h" to 1), places(session.findDeclaration(main, call).targets))
    // Without declarations only the two calls are found. With them, clangd also lists the
    // definition in lib.c.
    assertEquals(setOf("main.c" to 1, "other.c" to 1), places(session.findReferences(main, call, false).targets))
    assertEquals(
      setOf("main.c" to 1, "other.c" to 1, "lib.c" to 1),
      places(session.findReferences(main, call, true).targets),
    )
    assertEquals(setOf("lib.h" to 0), places(session.findTypeDefinition(main, positionOf(text, "p.x")).targets))
    val shape = session.open(folder, "shape.cpp", "cpp")
    val virtual = positionOf(shape.document.text, "sides")
    assertEquals(setOf("shape.cpp" to 1), places(session.findImplementations(shape, virtual).targets))
    session.shutdown()
  }

  @Test
  fun `relative URIs and selections outside their range are dropped, and nothing valid is a protocol fault`() {
    val range = Range(Position(1, 0), Position(3, 0))
    val outside = Range(Position(5, 0), Position(5, 3))
    val links = Either.forRight<List<Location>, List<LocationLink>>(
      listOf(LocationLink("file:///a.c", range, Range(Position(2, 0), Position(2, 3))), LocationLink("file:///a.c", range, outside)),
    )
    assertEquals(listOf(Position(2, 0)), with(LocationMapper) { links.mapEither() }.map { it.selectionRange.start })
    val relative = Location("src/a.c", range)
    assertEquals(listOf("file:///b.c"), with(LocationMapper) { listOf(relative, Location("file:///b.c", range)).mapLocations() }.map { it.uri })
    // Once the relative location is the only one, nothing is left and the mapping fails.
    val invalid = assertThrows<LanguageServerFailure> { with(LocationMapper) { listOf(relative).mapLocations() } }
    assertEquals(Kind.PROTOCOL, invalid.kind)
  }
}
