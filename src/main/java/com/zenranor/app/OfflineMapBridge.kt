/*
 * Gives the page's JavaScript calls to check, activate, delete and download offline map packages,
 * each kept in its own folder under "offline_maps" in the app's files directory. A download runs
 * on a background thread. It parses the package JSON, then fetches the basemap and each vector
 * file through downloadVerifiedFile, which resumes a ".part" file, reports progress, checks
 * SHA-256 and moves the file into place. It then writes manifest.json and marks the package
 * active. Results reach the page through sendJs. The "active_package" preference ties activation,
 * deletion and download together.
 */
package com.zenranor.app

import android.app.Activity
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import org.json.JSONObject

class OfflineMapBridge(
    private val activity: Activity,
    private val webView: WebView
) {
    /**
     * Created at construction, so every package folder can be made directly beneath it.
     */
    private val root = File(activity.filesDir, "offline_maps").apply { mkdirs() }
    /**
     * Same preference file and "active_package" key that OfflineMapPathHandler reads to choose
     * which package to serve.
     */
    private val prefs = activity.getSharedPreferences("zenranor_offline_maps", Context.MODE_PRIVATE)

    @JavascriptInterface
    fun isInstalled(packageId: String): Boolean {
        val id = safeId(packageId) ?: return false
        val dir = File(root, id)
        // Both files must exist. manifest.json is written only after every file has verified, so
        // an unfinished download reports false.
        return File(dir, "base.mbtiles").isFile && File(dir, "manifest.json").isFile
    }

    @JavascriptInterface
    fun getActivePackageId(): String = prefs.getString("active_package", "") ?: ""

    @JavascriptInterface
    fun activatePackage(packageId: String): Boolean {
        val id = safeId(packageId) ?: return false
        // The preference can be set here only to an installed id.
        if (!isInstalled(id)) return false
        prefs.edit().putString("active_package", id).apply()
        return true
    }

    @JavascriptInterface
    fun deletePackage(packageId: String): Boolean {
        val id = safeId(packageId) ?: return false
        val dir = File(root, id)
        // A folder that is already gone counts as deleted. The active preference is cleared even
        // when the recursive delete fails partway.
        val deleted = !dir.exists() || dir.deleteRecursively()
        if (prefs.getString("active_package", "") == id) {
            prefs.edit().remove("active_package").apply()
        }
        return deleted
    }

    @JavascriptInterface
    fun downloadPackage(packageJson: String) {
        // The call returns at once. The outcome reaches the page only through the onComplete or
        // onError callbacks sent at the end.
        Thread {
            try {
                val manifest = JSONObject(packageJson)
                // The id is checked against the safeId pattern before it is used as a folder name.
                val packageId = safeId(manifest.getString("package_id"))
                    ?: throw IllegalArgumentException("Invalid package id")
                val packageDir = File(root, packageId).apply { mkdirs() }
                val files = manifest.getJSONObject("files")
                val basemap = files.getJSONObject("basemap")
                downloadVerifiedFile(
                    packageId = packageId,
                    url = basemap.getString("download_url"),
                    expectedSha256 = basemap.getString("sha256"),
                    target = File(packageDir, "base.mbtiles")
                )

                val vectorsDir = File(packageDir, "vectors").apply { mkdirs() }
                val vectors = files.optJSONArray("vectors")
                if (vectors != null) {
                    for (i in 0 until vectors.length()) {
                        val item = vectors.getJSONObject(i)
                        // Only the last path segment is kept, so "a/b/roads.geojson" lands at
                        // vectors/roads.geojson. Two items with the same last segment write to the
                        // same file.
                        val name = File(item.getString("path")).name
                        downloadVerifiedFile(
                            packageId = packageId,
                            url = item.getString("download_url"),
                            expectedSha256 = item.getString("sha256"),
                            target = File(vectorsDir, name)
                        )
                    }
                }

                // Written last, after all downloads have verified, so isInstalled only turns true
                // once the whole package is complete. toString(2) indents the JSON by two spaces.
                File(packageDir, "manifest.json").writeText(manifest.toString(2), Charsets.UTF_8)
                // A finished download becomes active straight away, replacing any previous active
                // package.
                prefs.edit().putString("active_package", packageId).apply()
                sendJs("window.AynOfflineMaps && window.AynOfflineMaps.onComplete(${JSONObject.quote(packageId)});")
            } catch (e: Exception) {
                // Exceptions without a message report their class's simple name instead.
                val message = e.message ?: e.javaClass.simpleName
                sendJs("window.AynOfflineMaps && window.AynOfflineMaps.onError(${JSONObject.quote(message)});")
            }
        }.start()
    }

    private fun downloadVerifiedFile(
        packageId: String,
        url: String,
        expectedSha256: String,
        target: File
    ) {
        target.parentFile?.mkdirs()
        // A leftover ".part" file is resumed with an HTTP Range request
        val partial = File("${target.absolutePath}.part")
        // The resume offset is the current size of the ".part" file. For example, 1000 bytes left
        // from a failed attempt produce "Range: bytes=1000-".
        val resumeFrom = if (partial.exists()) partial.length() else 0L

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            if (resumeFrom > 0L) setRequestProperty("Range", "bytes=$resumeFrom-")
        }
        connection.connect()

        try {
            val code = connection.responseCode
            // Appending happens only when the server answers 206. A 200 reply to a range request
            // carries the whole body, so the old partial is deleted and rewritten from zero.
            val append = resumeFrom > 0L && code == HttpURLConnection.HTTP_PARTIAL
            // Any status outside 200 to 299 throws and keeps the ".part" file for the next
            // attempt.
            if (code !in HttpURLConnection.HTTP_OK..299) {
                throw IllegalStateException("HTTP $code for ${target.name}")
            }
            if (!append && partial.exists()) partial.delete()

            val expectedLength = connection.contentLengthLong
            // For a 206 reply, Content-Length counts only the remaining bytes, so resumeFrom is
            // added. For example, 400 resumed plus 600 sent gives a total of 1000. An unknown
            // length gives -1, which turns progress off.
            val total = when {
                expectedLength <= 0L -> -1L
                append -> resumeFrom + expectedLength
                else -> expectedLength
            }
            var read = if (append) resumeFrom else 0L
            var lastPercent = -1

            FileOutputStream(partial, append).use { output ->
                connection.inputStream.use { input ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        if (total > 0L) {
                            // For example, 250 of 1000 bytes gives 25. A message is sent only when
                            // the whole-number percentage changes, so each file sends at most 101
                            // updates.
                            val percent = ((read * 100L) / total).toInt().coerceIn(0, 100)
                            if (percent != lastPercent) {
                                lastPercent = percent
                                sendJs(
                                    "window.AynOfflineMaps && window.AynOfflineMaps.onProgress(" +
                                    "${JSONObject.quote(packageId)},$percent,${JSONObject.quote(target.name)});"
                                )
                            }
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }

        // The hash covers the whole ".part" file, including bytes kept from an earlier attempt.
        val actual = sha256(partial)
        if (!actual.equals(expectedSha256, ignoreCase = true)) {
            // The bad bytes are dropped, so a retry starts over instead of resuming them.
            partial.delete()
            throw IllegalStateException("SHA-256 mismatch for ${target.name}")
        }
        // An existing target is removed before the rename.
        if (target.exists() && !target.delete()) throw IllegalStateException("Cannot replace ${target.name}")
        // If renaming fails, the file is copied over the target and then the partial is deleted.
        if (!partial.renameTo(target)) {
            partial.copyTo(target, overwrite = true)
            partial.delete()
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Produces 64 lowercase hex characters. The check at the caller ignores case, so uppercase
        // expected hashes also match.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sendJs(js: String) {
        // evaluateJavascript runs on the WebView's thread through post, so the download thread can
        // call this directly.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    /**
     * Accepts one or more letters, digits, underscores or hyphens. Empty strings, "." and anything
     * containing "/" return null, so an id cannot point outside the root folder.
     */
    private fun safeId(value: String): String? =
        if (value.matches(Regex("[A-Za-z0-9_-]+"))) value else null
}
