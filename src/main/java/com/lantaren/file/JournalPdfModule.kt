/*
 * Renders a list of text lines into a multi-page PDF with Android's PdfDocument and writes it to
 * the given path, resolving the promise with that same path. writeFile puts a header of an
 * optional title, a serial line and a blank row ahead of the caller's lines. It wraps each line
 * through wrapLine to the printable width and draws rows top to bottom in a monospace paint of
 * text size 11, opening a new page whenever the next row would cross the bottom margin. Any
 * exception, including a failed write, rejects with E_PDF.
 */
package com.lantaren.file

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import java.io.File
import java.io.FileOutputStream

/**
 * Генерация журнала в PDF через PdfDocument (Android framework).
 * Разбивает строки на страницы, сохраняет во входной путь.
 */
@ReactModule(name = JournalPdfModule.NAME)
class JournalPdfModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun writeFile(path: String, title: String, serial: String, lines: ReadableArray, promise: Promise) {
        try {
            val pdf = PdfDocument()
            val paint = Paint().apply {
                textSize = 11f
                color = Color.BLACK
                typeface = Typeface.MONOSPACE
                isAntiAlias = true
            }

            val pageWidth = 595
            val pageHeight = 842
            val margin = 50f
            // 595 minus two 50-unit margins leaves 495 units for text, the width wrapLine breaks
            // against.
            val textWidth = pageWidth - 2 * margin
            // Four extra units of leading are added to the font's own spacing between rows.
            val lineHeight = paint.fontSpacing + 4f

            var pageNumber = 1
            var pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            var page = pdf.startPage(pageInfo)
            var canvas = page.canvas
            var y = margin

            // Reassigns the shared page, canvas and y, so the drawing loop below keeps using the
            // current page. The open page is finished before the next one starts.
            fun startNewPage() {
                pdf.finishPage(page)
                pageNumber += 1
                pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                page = pdf.startPage(pageInfo)
                canvas = page.canvas
                y = margin
            }

            val allLines = mutableListOf<String>()
            if (title.isNotBlank()) allLines.add(title)
            allLines.add("Мелисса № $serial")
            allLines.add(" ")
            for (i in 0 until lines.size()) {
                // Null or empty entries become a single space so they still take up one blank row.
                allLines.add(lines.getString(i).orEmpty().ifEmpty { " " })
            }

            for (raw in allLines) {
                // Простейший перенос по ширине
                val wrapped = wrapLine(raw, paint, textWidth)
                for (line in wrapped) {
                    // A row needs lineHeight below y, and the bottom margin leaves 842 - 50 = 792.
                    // A row starting at y = 780 is therefore moved to the next page.
                    if (y + lineHeight > pageHeight - margin) startNewPage()
                    // drawText places the baseline, so the row's top is at y and its baseline one
                    // text size lower: 61 for the first row.
                    canvas.drawText(line, margin, y + paint.textSize, paint)
                    y += lineHeight
                }
            }

            // The last page is still open after the loop and must be finished before writeTo.
            pdf.finishPage(page)

            val out = File(path)
            out.parentFile?.mkdirs()
            // Missing parent folders are created, and an existing file is overwritten. The document is
            // closed even when the file cannot be written.
            try {
                FileOutputStream(out).use { pdf.writeTo(it) }
            } finally {
                pdf.close()
            }

            promise.resolve(path)
        } catch (e: Exception) {
            promise.reject("E_PDF", e.message, e)
        }
    }

    private fun wrapLine(text: String, paint: Paint, maxWidth: Float): List<String> {
        // Blank text and text that already fits come back as one row, with "" turned into " ".
        if (text.isBlank() || paint.measureText(text) <= maxWidth) return listOf(text.ifEmpty { " " })
        val words = text.split(' ')
        val result = mutableListOf<String>()
        val current = StringBuilder()
        for (word in words) {
            // Greedy wrap on single spaces: each word is added to the current row while the
            // measured width stays within maxWidth.
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (paint.measureText(candidate) <= maxWidth) {
                current.setLength(0)
                current.append(candidate)
            } else if (current.isNotEmpty()) {
                result.add(current.toString())
                current.setLength(0)
                current.append(word)
            } else {
                // A single word wider than maxWidth gets a row of its own and is not split.
                result.add(word)
            }
        }
        if (current.isNotEmpty()) result.add(current.toString())
        return if (result.isEmpty()) listOf(" ") else result
    }

    companion object {
        const val NAME = "JournalPdf"
    }
}
