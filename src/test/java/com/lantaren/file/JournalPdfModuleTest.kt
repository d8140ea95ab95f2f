/*
 * Checks writeFile by reading back the file it writes: lines starting with page give each page and
 * its size, and every other line is a drawn row whose third space-separated field is its text.
 */
package com.lantaren.file

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.lantaren.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JournalPdfModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val journalPdf =
    FileOpenerPackage().getModule(JournalPdfModule.NAME, BridgeReactContext(app)) as JournalPdfModule

  private fun write(path: String, title: String, lines: List<String>): RecordingPromise =
    RecordingPromise().also { journalPdf.writeFile(path, title, "0042", JavaOnlyArray.from(lines), it) }

  /** The text rows that the stand-in renderer kept, in the order drawn, and the page lines. */
  private fun rows(path: String) = File(path).readLines().partition { it.startsWith("page ") }

  @Test
  fun writeFileDrawsTheJournalWrappedAndPaged() {
    val path = File(app.filesDir, "journals/2026/journal.pdf").path
    val wide = (1..120).joinToString(" ") { "запись$it" }
    val entries = (1..200).map { "строка $it" }

    // It resolves with the path, having made the missing folders. Rows come as the title, a line
    // carrying 0042, two single-space rows, the wide line wrapped, then the 200 entries; 595x842
    // is an A4 page in points.
    assertEquals("resolved $path", write(path, "Журнал", listOf("", wide) + entries).toString())
    val (pages, rows) = rows(path)
    assertEquals(listOf("page 1 595x842", "page 2 595x842"), pages)
    val texts = rows.map { it.split(' ', limit = 3)[2] }
    assertEquals(listOf("Журнал", "Мелисса № 0042", " ", " "), texts.take(4))
    val wrapped = texts.drop(4).takeWhile { it != "строка 1" }
    // The 120-word line is wider than a page, so it spans several rows that rejoin to the original
    // with single spaces.
    assertTrue(wrapped.size > 1)
    assertEquals(wide, wrapped.joinToString(" "))
    assertEquals(entries, texts.drop(4 + wrapped.size))
  }

  @Test
  fun aBlankTitleLeavesTheTitleRowOut() {
    val path = File(app.filesDir, "journal.pdf").path
    write(path, " ", listOf("строка 1"))
    assertEquals(
      listOf("Мелисса № 0042", " ", "строка 1"),
      rows(path).second.map { it.split(' ', limit = 3)[2] },
    )
  }

  @Test
  fun aPathThatCannotBeWrittenRejects() {
    val plain = File(app.filesDir, "plain.txt").apply { parentFile?.mkdirs(); writeText("") }
    // A folder cannot be made under a plain file, so writeFile rejects with E_PDF.
    assertEquals("E_PDF", write(File(plain, "journal.pdf").path, "Журнал", listOf()).code)
  }
}
