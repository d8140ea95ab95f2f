/*
 * Drives FileOpenerModule's open, share and shareFiles and checks the chooser intents they start,
 * read from Robolectric's record of started activities in the order they were made. Files are
 * written under the app's files folder; open exposes them through the app's FileProvider
 * authority, while share and shareFiles first copy them into the cache folder. The package test
 * also pins the names under which React Native finds both modules.
 */
package com.lantaren.file

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.lantaren.RecordingPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileOpenerPackageTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = BridgeReactContext(app)
  private val fileOpener = FileOpenerPackage().getModule(FileOpenerModule.NAME, context) as FileOpenerModule

  /** FileProvider keeps each authority's roots for the process, and every test has new folders. */
  @Before
  fun forgetProviderRoots() {
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
  }

  /**
   * Parent folders are made first so names like a/report.pdf work; the text defaults to the name,
   * which later checks read back.
   */
  private fun file(name: String, text: String = name) =
    File(app.filesDir, name).apply { parentFile?.mkdirs(); writeText(text) }

  /** The intent inside the chooser that the module started. */
  private fun chosen(): Intent {
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
  }

  @Suppress("DEPRECATION")
  private fun streamNames(send: Intent) =
    send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { it.lastPathSegment }

  @Test
  fun packageCreatesItsModulesByNameAndListsThem() {
    val pkg = FileOpenerPackage()
    assertTrue(pkg.getModule("FileOpener", context) is FileOpenerModule)
    assertTrue(pkg.getModule("JournalPdf", context) is JournalPdfModule)
    assertNull(pkg.getModule("Ble", context))
    val infos = pkg.getReactModuleInfoProvider().getReactModuleInfos()
    assertEquals(setOf("FileOpener", "JournalPdf"), infos.keys)
    assertEquals(FileOpenerModule::class.java.name, infos.getValue("FileOpener").className)
    assertEquals(JournalPdfModule::class.java.name, infos.getValue("JournalPdf").className)
    infos.forEach { (name, info) -> assertEquals(name, info.name) }
  }

  @Test
  fun openStartsAChooserForTheFilesContentUri() {
    val report = file("report.pdf")
    val promise = RecordingPromise()
    fileOpener.open("file://${report.path}", "", promise)

    assertEquals("resolved null", promise.toString())
    val view = chosen()
    assertEquals(Intent.ACTION_VIEW, view.action)
    // The files segment names the root for filesDir; the rest is the path inside it.
    assertEquals(Uri.parse("content://com.lantaren.fileprovider/files/report.pdf"), view.data)
    assertEquals("application/pdf", view.type)
    assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    fileOpener.open(file("журнал 1.pdf").path, "", RecordingPromise())
    assertEquals("application/pdf", chosen().type)
  }

  @Test
  fun openRejectsMissingFilesAndFilesOutsideTheProviderRoots() {
    val missing = RecordingPromise()
    fileOpener.open(File(app.filesDir, "missing.pdf").path, "", missing)
    // A missing file under filesDir rejects, and so does a real file in the temp folder, which no
    // provider root covers; neither starts a chooser.
    assertEquals("E_OPEN_FILE", missing.code)

    val outside = File.createTempFile("outside", ".pdf")
    val rejected = RecordingPromise()
    fileOpener.open(outside.path, "", rejected)
    assertEquals("E_OPEN_FILE", rejected.code)
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun shareCopiesTheFileIntoTheCacheAndSendsIt() {
    val report = file("journal/report.pdf", "PDF")
    val promise = RecordingPromise()
    fileOpener.share(report.path, "application/pdf", promise)

    assertEquals("resolved null", promise.toString())
    val send = chosen()
    // Only the file name survives: the copy lands at the top of the cache folder, and the subject
    // is that name.
    assertEquals(Intent.ACTION_SEND, send.action)
    @Suppress("DEPRECATION")
    assertEquals(Uri.parse("content://com.lantaren.fileprovider/cache/report.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM))
    assertEquals("report.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT))
    assertEquals("PDF", File(app.cacheDir, "report.pdf").readText())
  }

  @Test
  fun shareFilesMakesNamesUniqueAndSendsMixedTypesAsAnyType() {
    val paths = JavaOnlyArray.of(file("a/report.pdf").path, file("b/report.pdf").path, file("notes.txt").path)
    val promise = RecordingPromise()
    fileOpener.shareFiles(paths, "application/pdf", promise)

    assertEquals("resolved null", promise.toString())
    val send = chosen()
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
    assertEquals("*/*", send.type)
    assertEquals(listOf("report.pdf", "report_1.pdf", "notes.txt"), streamNames(send))
    assertEquals("b/report.pdf", File(app.cacheDir, "report_1.pdf").readText())

    val cached = File(app.cacheDir, "journal.pdf").apply { writeText("cached") }
    // A file already in the cache keeps its name and content, so the new journal.pdf becomes
    // journal_1.pdf and the cached file is not written over.
    fileOpener.shareFiles(JavaOnlyArray.of(file("c/journal.pdf").path, cached.path), "", RecordingPromise())
    assertEquals(listOf("journal_1.pdf", "journal.pdf"), streamNames(chosen()))
    assertEquals("cached", cached.readText())

    val empty = RecordingPromise()
    fileOpener.shareFiles(JavaOnlyArray(), "", empty)
    // An empty list rejects rather than starting a share with no files.
    assertEquals("E_SHARE_FILE", empty.code)
  }
}
