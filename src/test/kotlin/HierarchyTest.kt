/*
 * Asks clangd for type and call hierarchies on small files. A struct's supertype and subtype lead
 * back to each other, and incoming calls give each caller with the start of every call it makes.
 */
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.Position
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HierarchyTest {
  @Test
  fun `type hierarchy goes from a struct to its base and back`() = runBlocking {
    val folder = folderWith("types.cpp" to "struct Base {};\nstruct Derived : Base {};\n")
    val session = clangd(folder)
    val document = session.open(folder, "types.cpp", "cpp")
    val derived = session.typeHierarchyAt(document, positionOf(document.document.text, "Derived")).single()
    assertEquals("Derived", derived.name)
    val base = session.typeSupertypes(derived).single()
    assertEquals("Base" to 0, base.name to base.selectionRange.start.line)
    assertEquals(listOf("Derived"), session.typeSubtypes(base).map { it.name })
    session.shutdown()
  }

  @Test
  fun `incoming calls name each caller with the ranges of its calls`() = runBlocking {
    val text = "int leaf(void) { return 1; }\nint twice(void) { return leaf() + leaf(); }\nint once(void) { return leaf(); }\n"
    val folder = folderWith("calls.c" to text)
    val session = clangd(folder)
    val document = session.open(folder, "calls.c")
    val leaf = session.callHierarchyAt(document, positionOf(text, "leaf")).single()
    val calls = session.incomingCalls(leaf).associate { call -> call.item.name to call.ranges.map { it.start } }
    // The ranges are the call sites inside each caller. "int twice(void) { return " is 25
    // characters long and "leaf() + " adds 9 more, giving 25 and 34. In once the single call
    // starts at 24.
    assertEquals(
      mapOf("twice" to listOf(Position(1, 25), Position(1, 34)), "once" to listOf(Position(2, 24))),
      calls,
    )
    session.shutdown()
  }
}
