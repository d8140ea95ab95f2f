package com.lantaren.file

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import java.io.File

@ReactModule(name = FileOpenerModule.NAME)
class FileOpenerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun open(path: String, mimeType: String, promise: Promise) {
        try {
            val file = File(path.removePrefix("file://"))
            if (!file.exists()) {
                promise.reject("E_OPEN_FILE", "File not found: $path")
                return
            }

            val uri = fileProviderUri(file)
            val resolvedMime = resolveMime(file.name, mimeType)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, resolvedMime)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Starting an activity from the application context rather than from an activity
                // requires FLAG_ACTIVITY_NEW_TASK.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            grantUri(intent, uri)

            val chooser = Intent.createChooser(intent, "Открыть файл").apply {
                // Putting the URI in the chooser's ClipData lets the read-grant flag on the
                // chooser carry the permission to whichever app the user picks.
                clipData = ClipData.newRawUri("", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.startActivity(chooser)

            // Resolves as soon as the chooser is launched, not when the user picks an app.
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("E_OPEN_FILE", e.message, e)
        }
    }

    @ReactMethod
    fun share(path: String, mimeType: String, promise: Promise) {
        sharePaths(listOf(path), mimeType, promise)
    }

    @ReactMethod
    fun shareFiles(paths: ReadableArray, mimeType: String, promise: Promise) {
        val pathList = ArrayList<String>()
        for (i in 0 until paths.size()) {
            // Null entries are dropped; if none remain, sharePaths rejects with "No files to
            // share".
            paths.getString(i)?.let { pathList.add(it) }
        }
        sharePaths(pathList, mimeType, promise)
    }

    private fun sharePaths(paths: List<String>, mimeType: String, promise: Promise) {
        try {
            if (paths.isEmpty()) {
                promise.reject("E_SHARE_FILE", "No files to share")
                return
            }

            // Сначала копируем все пути в cacheDir (уникальные имена)
            val usedNames = mutableSetOf<String>()
            // Names of listed files that already lie in the cache stay theirs, so no copy overwrites one.
            val cacheDir = reactApplicationContext.cacheDir.canonicalFile
            // Canonical paths are compared, so relative segments or links still count when they
            // resolve directly into cacheDir; files in its subfolders are not included.
            val cachedSources = paths.map { File(it.removePrefix("file://")).canonicalFile }
                .filter { it.parentFile == cacheDir }.toSet()
            val cachedFiles = paths.map { path ->
                val src = File(path.removePrefix("file://"))
                // The first missing path aborts the whole share through the catch below, and files
                // already copied stay in the cache.
                if (!src.exists()) throw IllegalArgumentException("File not found: $path")
                copyToCache(src, usedNames, cachedSources)
            }

            val uris = cachedFiles.map { fileProviderUri(it) }

            // Разные расширения — "*/*", иначе точный MIME одного файла.
            val exts = cachedFiles.map { it.extension.lowercase() }.toSet()
            val shareMime = when {
                cachedFiles.size > 1 && exts.size > 1 -> "*/*"
                else -> resolveMime(cachedFiles.first().name, mimeType)
            }

            val intent: Intent = if (uris.size == 1) {
                Intent(Intent.ACTION_SEND).apply {
                    type = shareMime
                    putExtra(Intent.EXTRA_STREAM, uris.first())
                    putExtra(Intent.EXTRA_SUBJECT, cachedFiles.first().name)
                    clipData = ClipData.newRawUri("", uris.first())
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            } else {
                Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                    type = shareMime
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                    // Every URI is put in the ClipData: the first as its initial item, the rest
                    // appended. This way the grant flag covers all of them, not only the first.
                    clipData = ClipData.newRawUri("", uris.first()).apply {
                        uris.drop(1).forEach { addItem(ClipData.Item(it)) }
                    }
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }

            uris.forEach { grantUri(intent, it) }

            val chooser = Intent.createChooser(intent, "Отправка файла").apply {
                // The chooser reuses the inner intent's ClipData so its own grant flag covers the
                // same URIs.
                clipData = intent.clipData
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactApplicationContext.startActivity(chooser)

            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("E_SHARE_FILE", e.message, e)
        }
    }

    private fun copyToCache(source: File, usedNames: MutableSet<String>, cachedSources: Set<File>): File {
        var finalName = source.name
        var suffix = 1
        // Duplicate names get a counter: report.pdf twice becomes report.pdf and report_1.pdf, and
        // ".log" becomes ".log_1". The name of another listed file in the cache is skipped too.
        while (cachedSources.any { it.name == finalName && it != source.canonicalFile } || !usedNames.add(finalName)) {
            val dot = source.name.lastIndexOf('.')
            finalName = if (dot > 0) {
                "${source.name.substring(0, dot)}_$suffix${source.name.substring(dot)}"
            } else {
                "${source.name}_$suffix"
            }
            suffix++
        }

        // fileProviderUri later maps this cache path to a content URI. A path outside the
        // provider's configured roots makes getUriForFile throw, which rejects the promise.
        val dst = File(reactApplicationContext.cacheDir, finalName)
        // A file already lying in the cache under its final name is used in place instead of being
        // copied onto itself.
        if (source.canonicalFile != dst.canonicalFile) {
            source.copyTo(dst, overwrite = true)
        }
        return if (source.canonicalFile == dst.canonicalFile) source else dst
    }

    private fun fileProviderUri(file: File): Uri {
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws.
        val authority = "${reactApplicationContext.packageName}.fileprovider"
        return FileProvider.getUriForFile(reactApplicationContext, authority, file)
    }

    private fun resolveMime(fileName: String, mimeType: String): String {
        if (mimeType.isNotBlank() && mimeType != "*/*") return mimeType
        val ext = fileName.substringAfterLast('.', "")
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: mimeType.ifBlank { "application/octet-stream" }
    }

    private fun grantUri(intent: Intent, uri: Uri) {
        @Suppress("DEPRECATION")
        val resolved = reactApplicationContext.packageManager
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (info in resolved) {
            reactApplicationContext.grantUriPermission(
                info.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    companion object {
        const val NAME = "FileOpener"
    }
}
