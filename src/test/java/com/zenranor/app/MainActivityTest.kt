/*
 * Drives MainActivity under Robolectric and tests the offline-map bridge and path handler end to
 * end. Helpers build MBTiles files with SQLite and publish them on a local HttpServer. They then
 * call downloadPackage and pump the main looper until the bridge posts onComplete or onError
 * script to the WebView. Installed files are read back from filesDir/offline_maps. Served content
 * comes from calling the WebView client's shouldInterceptRequest with a stub request. The server's
 * files, honorRange and lastRange are shared between the helpers and the handler, and the server
 * is stopped after each test.
 */
package com.zenranor.app

import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs onCreate, so the WebView and the bridge exist before any field below reads
     * them.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * setContentView puts the WebView as the first child of the content frame.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * Takes the object registered in onCreate, so tests call the bridge directly instead of
     * through page script.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("AynOfflineMapsNative") as OfflineMapBridge
    /**
     * Packages land here, one folder per package id, as the assertions below read them.
     */
    private val root = File(activity.filesDir, "offline_maps")

    // The download server: path to body; Range is answered with 206 only while honorRange is set.
    private val files = mutableMapOf<String, ByteArray>()
    private var honorRange = true
    /**
     * The last Range header seen, or null when the request had none; the resume test checks it.
     */
    private var lastRange: String? = null
    /**
     * Port 0 picks a free port, which entry() reads back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            val range = exchange.requestHeaders.getFirst("Range").also { lastRange = it }
            // Only open-ended ranges are parsed: "bytes=100-" gives from = 100. With honorRange
            // off, the full body is sent from 0.
            val from = if (range != null && honorRange) range.removePrefix("bytes=").removeSuffix("-").toInt() else 0
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                // A request for "bytes=0-" still gets 200, because 206 needs from > 0.
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
                exchange.responseBody.write(body, from, body.size - from)
            }
            exchange.close()
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Lowercase hex with two digits per byte, 64 characters in all, compared against what the
     * bridge computes.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** An MBTiles file holding one tile per (zoom, column, TMS row, data). */
    private fun mbtiles(name: String, vararg tiles: Array<Any>): ByteArray {
        // Deleting first keeps tiles from an earlier call with the same name out of this file.
        val file = File(activity.cacheDir, name).apply { delete() }
        // use closes the database before readBytes, so the returned bytes hold the whole written
        // file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            for (tile in tiles) db.execSQL("INSERT INTO tiles VALUES (?, ?, ?, ?)", tile)
        }
        return file.readBytes()
    }

    /**
     * Publishes the bytes at "/path" on the server. Passing another sha forces a digest mismatch.
     */
    private fun entry(path: String, bytes: ByteArray, sha: String = sha256(bytes)): JSONObject {
        files["/$path"] = bytes
        return JSONObject().put("path", path).put("sha256", sha)
            .put("download_url", "http://127.0.0.1:${server.address.port}/$path")
    }

    /**
     * Produces the JSON string that downloadPackage takes: one basemap entry plus an array of
     * vector entries.
     */
    private fun pkg(id: String, basemap: JSONObject, vararg vectors: JSONObject) = JSONObject()
        .put("package_id", id)
        .put("files", JSONObject().put("basemap", basemap).put("vectors", JSONArray(vectors.toList())))
        .toString()

    /** Starts a download and runs the posted answers one at a time until onComplete or onError. */
    private fun download(json: String): List<String> {
        // The call returns before the download finishes; answers arrive later as tasks posted to
        // the main looper.
        bridge.downloadPackage(json)
        val looper = shadowOf(Looper.getMainLooper())
        val seen = mutableListOf<String>()
        val deadline = System.currentTimeMillis() + 20_000
        while (seen.none { "onComplete" in it || "onError" in it }) {
            assertTrue("no answer", System.currentTimeMillis() < deadline)
            // An idle looper means the download is still running in the background, so the loop
            // waits briefly instead of spinning.
            if (looper.isIdle) Thread.sleep(5) else {
                looper.runOneTask()
                // A script is kept only when it differs from the last one, because
                // lastEvaluatedJavascript keeps the previous script across tasks that evaluate
                // nothing.
                shadowOf(webView).lastEvaluatedJavascript?.let { if (it != seen.lastOrNull()) seen += it }
            }
        }
        return seen
    }

    /** Installs a package whose one tile, at zoom 1, column 0, TMS row 1, holds its id. */
    private fun install(id: String) =
        download(pkg(id, entry("$id.mbtiles", mbtiles(id, arrayOf(1, 0, 1, id.toByteArray())))))

    private fun get(path: String): WebResourceResponse {
        // Only the URL matters, since the client in MainActivity passes just request.url to the
        // loader.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://appassets.androidplatform.net/offline_maps/$path")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The !! fails the test if the loader didn't match the /offline_maps/ prefix.
        return shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!
    }

    private fun body(response: WebResourceResponse) = String(response.data.readBytes())

    private fun assertNotFound(path: String) {
        val response = get(path)
        assertEquals(path, 404, response.statusCode)
        // Not-found answers must also carry no-store.
        assertEquals(path, "no-store", response.responseHeaders["Cache-Control"])
    }

    @Test
    fun startJoinsBridgeAndHandlerToTheWebView() {
        assertTrue(webView.settings.javaScriptEnabled)
        // A 404 with no-store before any install shows that the handler is attached.
        assertNotFound("manifest.json")
    }

    @Test
    fun downloadPackageVerifiesWritesAndActivates() {
        val base = mbtiles("base")
        val roads = "{\"type\":\"FeatureCollection\"}".toByteArray()
        // The server paths differ from the installed names: the basemap becomes base.mbtiles, and
        // vectors are stored by file name under vectors/.
        val seen = download(pkg("alps", entry("alps/base.mbtiles", base), entry("data/roads.geojson", roads)))

        // Progress is reported per file under its installed name and reaches 100.
        assertTrue(seen.contains("window.AynOfflineMaps && window.AynOfflineMaps.onProgress(\"alps\",100,\"base.mbtiles\");"))
        assertTrue(seen.contains("window.AynOfflineMaps && window.AynOfflineMaps.onProgress(\"alps\",100,\"roads.geojson\");"))
        assertEquals("window.AynOfflineMaps && window.AynOfflineMaps.onComplete(\"alps\");", seen.last())
        val dir = File(root, "alps")
        assertTrue(base.contentEquals(File(dir, "base.mbtiles").readBytes()))
        assertTrue(roads.contentEquals(File(dir, "vectors/roads.geojson").readBytes()))
        assertEquals("alps", JSONObject(File(dir, "manifest.json").readText()).getString("package_id"))
        assertTrue(bridge.isInstalled("alps"))
        // The package just downloaded becomes the active one.
        assertEquals("alps", bridge.getActivePackageId())
    }

    @Test
    fun installedPackagesCanBeActivatedAndSwitched() {
        install("one")
        install("two")
        assertEquals("two", bridge.getActivePackageId())
        assertTrue(bridge.activatePackage("one"))
        assertEquals("one", bridge.getActivePackageId())

        assertFalse(bridge.activatePackage("three"))
        // Ids that look like paths are refused, and the active package stays as it was.
        assertFalse(bridge.activatePackage("../one"))
        assertFalse(bridge.isInstalled("../one"))
        assertEquals("one", bridge.getActivePackageId())
    }

    @Test
    fun deletePackageRemovesFolderAndClearsActive() {
        install("one")
        assertTrue(bridge.deletePackage("one"))
        assertFalse(File(root, "one").exists())
        // Deleting the active package leaves the empty string as the active id. Deleting it a
        // second time still returns true.
        assertEquals("", bridge.getActivePackageId())
        assertTrue(bridge.deletePackage("one"))
    }

    @Test
    fun tilesComeFromTheActivePackageInTmsRows() {
        install("one")
        install("two")
        // XYZ row 0 at zoom 1 is TMS row 1.
        val tile = get("tiles/1/0/0.jpg")
        // The .jpg extension gives image/jpeg. The .png request below reads the same tile.
        assertEquals("image/jpeg", tile.mimeType)
        assertEquals("two", body(tile))
        bridge.activatePackage("one")
        assertEquals("one", body(get("tiles/1/0/0.png")))
        // Reinstalling the active package replaces base.mbtiles at the same path.
        download(pkg("one", entry("one.mbtiles", mbtiles("one", arrayOf(1, 0, 1, "new".toByteArray())))))
        // The new tile is served without activating the package again.
        assertEquals("new", body(get("tiles/1/0/0.png")))
    }

    @Test
    fun manifestAndVectorsOfTheActivePackageAreServed() {
        download(pkg("alps", entry("alps.mbtiles", mbtiles("alps")), entry("v/roads.geojson", "{}".toByteArray())))
        val manifest = get("manifest.json")
        assertEquals("application/json", manifest.mimeType)
        assertEquals("alps", JSONObject(body(manifest)).getString("package_id"))
        val vector = get("vectors/roads.geojson")
        assertEquals("application/geo+json", vector.mimeType)
        assertEquals("{}", body(vector))
    }

    @Test
    fun handlerAnswersNotFoundForWhatItCannotServe() {
        install("one")
        // Covers an unknown file, a missing vector, zoom 1 row 1 (TMS row 0, which has no tile),
        // zoom 23, too few segments and a non-numeric zoom.
        for (path in listOf("other.txt", "vectors/none.geojson", "tiles/1/1/1.jpg", "tiles/23/0/0.jpg", "tiles/1/0.jpg", "tiles/a/0/0.jpg")) {
            assertNotFound(path)
        }
    }

    @Test
    fun downloadFailuresReportErrorsAndLeaveNothingInstalled() {
        val base = mbtiles("base")
        // Maps each package to its expected error: a traversal id, an empty id, the digest of one
        // zero byte, and a URL the server answers with 404.
        val cases = mapOf(
            pkg("../up", entry("b", base)) to "Invalid package id",
            pkg("", entry("b", base)) to "Invalid package id",
            pkg("bad", entry("b", base, sha256(ByteArray(1)))) to "SHA-256 mismatch for base.mbtiles",
            pkg("gone", entry("b", base).put("download_url", "http://127.0.0.1:${server.address.port}/none")) to
                "HTTP 404 for base.mbtiles"
        )
        for ((json, message) in cases) {
            assertEquals("window.AynOfflineMaps && window.AynOfflineMaps.onError(\"$message\");", download(json).last())
            // No package folder counts as installed after a failed download.
            assertFalse(bridge.isInstalled(JSONObject(json).getString("package_id")))
        }
        assertEquals("", bridge.getActivePackageId())
        // The retry after a mismatch starts over, so it installs once the server sends the right bytes.
        assertTrue(download(pkg("bad", entry("b", ByteArray(1)))).last().contains("onComplete"))
    }

    @Test
    fun leftoverPartIsAppendedOn206AndReplacedOn200() {
        val base = mbtiles("base")
        val json = pkg("alps", entry("b", base))
        // Puts a leftover .part file where the bridge resumes from.
        val part = File(root, "alps/base.mbtiles.part").apply { parentFile!!.mkdirs() }

        // A 100-byte prefix makes the bridge ask for "bytes=100-", and the server answers 206 with
        // the remaining bytes.
        part.writeBytes(base.copyOf(100))
        assertTrue(download(json).last().contains("onComplete"))
        assertEquals("bytes=100-", lastRange)
        assertTrue(base.contentEquals(File(root, "alps/base.mbtiles").readBytes()))

        // Now the server ignores Range and sends 200 with the full body. The zero-filled part must
        // be replaced, or the file would be 100 bytes too long.
        honorRange = false
        part.writeBytes(ByteArray(100))
        assertTrue(download(json).last().contains("onComplete"))
        assertTrue(base.contentEquals(File(root, "alps/base.mbtiles").readBytes()))
    }
}
