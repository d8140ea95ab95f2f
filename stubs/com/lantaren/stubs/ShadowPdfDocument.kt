// Stand-in for Android's PDF renderer (see README, "Stand-ins").
package com.lantaren.stubs

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import dalvik.system.CloseGuard
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.OutputStream

/**
 * Stand-in for Android's PDF renderer, which Robolectric does not implement. Pages have the size
 * asked for and a canvas that keeps the text drawn on it; writeTo writes no PDF but plain UTF-8
 * text: a line "page N WIDTHxHEIGHT" for each page, then one line "X Y text" for each text row.
 * Installed by src/test/resources/robolectric.properties.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
  @RealObject private lateinit var document: PdfDocument
  private val finished = mutableListOf<PdfDocument.Page>()
  private var current: PdfDocument.Page? = null
  private var closed = false

  @Implementation
  fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
    check(!closed) { "document is closed!" }
    check(current == null) { "current page not finished!" }
    return ReflectionHelpers.callConstructor(
      PdfDocument.Page::class.java,
      ClassParameter.from(Canvas::class.java, TextCanvas()),
      ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
    ).also { current = it }
  }

  @Implementation
  fun finishPage(page: PdfDocument.Page) {
    // Unlike Android, this stub neither refuses pages after close nor releases the finished page's
    // canvas, which writeTo still reads.
    check(page === current) { "invalid page" }
    finished += page
    current = null
  }

  @Implementation
  fun writeTo(out: OutputStream) {
    check(!closed) { "document is closed!" }
    val text = StringBuilder()
    for (page in finished) {
      text.append("page ${page.info.pageNumber} ${page.info.pageWidth}x${page.info.pageHeight}\n")
      for (row in (page.canvas as TextCanvas).rows) text.append(row).append('\n')
    }
    out.write(text.toString().toByteArray())
  }

  @Implementation
  fun close() {
    // Android throws here while a page is unfinished; this stub closes anyway.
    closed = true
    ReflectionHelpers.getField<CloseGuard>(document, "mCloseGuard").close()
  }

  /** A page's canvas: keeps each text row with its position. */
  private class TextCanvas : Canvas() {
    val rows = mutableListOf<String>()

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
      rows += "$x $y $text"
    }
  }
}
