/*
 * Serves offline map data to a WebView through WebViewAssetLoader. The active package id stored in
 * shared preferences picks a directory under filesDir/offline_maps. Request paths map to the
 * manifest, GeoJSON vector files, or raster tiles read from that package's MBTiles SQLite file.
 * Unknown paths, missing files and any exception produce an empty 404. Tile lookups reuse one
 * cached read-only database handle across requests.
 */
package com.zenranor.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.webkit.WebResourceResponse

import androidx.webkit.WebViewAssetLoader

import java.io.ByteArrayInputStream
import java.io.File

class OfflineMapPathHandler(
    private val context: Context
) : WebViewAssetLoader.PathHandler {
    /**
     * Holds the "active_package" id that selects which package directory is served.
     */
    private val prefs = context.getSharedPreferences("zenranor_offline_maps", Context.MODE_PRIVATE)
    private val root = File(context.filesDir, "offline_maps")

    /**
     * This handle, its path and its modification time are written only in getDatabase and together
     * decide whether the handle can be reused.
     */
    @Volatile
    private var cachedDb: SQLiteDatabase? = null

    @Volatile
    private var cachedDbPath: String? = null

    @Volatile
    private var cachedDbModified: Long = 0L

    override fun handle(path: String): WebResourceResponse {
        return try {
            val packageId = prefs.getString("active_package", null)
                ?: return notFound()
            // Only letters, digits, underscores and hyphens pass, so the id cannot contain "/" or
            // "..", and packageDir stays a direct child of root.
            if (!packageId.matches(Regex("[A-Za-z0-9_-]+"))) return notFound()
            val packageDir = File(root, packageId)

            when {
                path == "manifest.json" ->
                    serveText(File(packageDir, "manifest.json"), "application/json")
                path.startsWith("vectors/") ->
                    serveText(File(packageDir, "vectors/${File(path).name}"), "application/geo+json")
                path.startsWith("tiles/") -> serveTile(packageDir, path)
                else -> notFound()
            }
        } catch (e: Exception) {
            // Database or I/O errors become a 404 instead of reaching the WebView.
            notFound()
        }
    }

    private fun serveTile(packageDir: File, path: String): WebResourceResponse {
        // Expects "tiles/{z}/{x}/{y}.ext", which splits into four parts.
        val parts = path.split("/")
        if (parts.size != 4) return notFound()
        val z = parts[1].toIntOrNull() ?: return notFound()
        val x = parts[2].toIntOrNull() ?: return notFound()
        // substringBefore drops the extension, so "5.png" gives 5.
        val y = parts[3].substringBefore(".").toIntOrNull() ?: return notFound()
        // Capping z at 22 keeps 1L shl z well inside Long range.
        if (z !in 0..22) return notFound()
        // MBTiles stores rows in TMS order, counted from the bottom
        val mbtilesRow = ((1L shl z) - 1L) - y
        // For z=3 and y=5 the row is 7-5=2. Because y can be any Int, the result can fall outside
        // Int range, and those requests are rejected.
        if (mbtilesRow !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) return notFound()

        val mbtiles = File(packageDir, "base.mbtiles")
        if (!mbtiles.isFile) return notFound()

        // The handle is not closed here; it stays cached for later requests.
        val db = getDatabase(mbtiles)
        val bytes = db.rawQuery(
            """
            SELECT tile_data
            FROM tiles
            WHERE zoom_level = ?
              AND tile_column = ?
              AND tile_row = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(z.toString(), x.toString(), mbtilesRow.toString())
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getBlob(0) else null
        } ?: return notFound()

        return WebResourceResponse("image/jpeg", null, ByteArrayInputStream(bytes))
    }

    /**
     * One read-only handle is shared between requests and reopened when the package path changes,
     * the file is replaced (its modification time changes) or the handle has closed. The lock
     * stops two requests from opening or closing it at once.
     */
    @Synchronized
    private fun getDatabase(file: File): SQLiteDatabase {
        val current = cachedDb
        val modified = file.lastModified()
        if (current != null && cachedDbPath == file.absolutePath &&
            cachedDbModified == modified && current.isOpen) return current
        // Runs under the lock, so no other request can be using this call to swap the handle.
        current?.close()
        val db = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        cachedDb = db
        cachedDbPath = file.absolutePath
        cachedDbModified = modified
        return db
    }

    private fun serveText(file: File, mime: String): WebResourceResponse {
        if (!file.isFile) return notFound()
        return WebResourceResponse(mime, "UTF-8", file.inputStream())
    }

    /**
     * The miss is marked no-store so caches do not keep it.
     */
    private fun notFound(): WebResourceResponse =
        WebResourceResponse(
            "text/plain",
            "UTF-8",
            404,
            "Not Found",
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(ByteArray(0))
        )
}
