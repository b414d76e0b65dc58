package com.miberen.mapapp

import app.coords.LogUtil
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads one tile from its layer's url into the cache folder [fRoot].
 */
open class TileDownloadTask(tile: MapTile, fRoot: File, protected val listener: TileDownloadListener) : TileTask(tile) {

    interface TileDownloadListener {
        /** [dirsCreated]: folders made for the file, which take disk space too. */
        fun onTileDownloaded(tile: MapTile, sizeBytes: Int, dirsCreated: Int)

        fun onTileFailed(tile: MapTile)
    }

    val cacheName: String = fRoot.absolutePath

    override fun run() {
        setRunning(true)
        try {
            val url = tile.layer.getTileUrl(tile.x, tile.y, tile.zoom)
            val file = tile.localFile(cacheName)
            if (url == null || file == null) {
                if (!isCancelled) listener.onTileFailed(tile)
                return
            }
            val dirsCreated = createDirs(file.parentFile)
            val conn = URL(HostSettings.resolve(url)).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10000
                conn.readTimeout = 20000
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode} for $url")
                // written to a temporary file first, so a broken download leaves no tile behind
                val tmp = File(file.path + ".part")
                conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                if (isCancelled || !tmp.renameTo(file)) {
                    tmp.delete()
                    return
                }
            } finally {
                conn.disconnect()
            }
            if (!isCancelled) listener.onTileDownloaded(tile, file.length().toInt(), dirsCreated)
        } catch (e: Exception) {
            LogUtil.logException(e)
            if (!isCancelled) listener.onTileFailed(tile)
        } finally {
            setRunning(false)
        }
    }

    /** Makes the missing folders of [dir] and says how many. */
    protected fun createDirs(dir: File?): Int {
        if (dir == null || dir.isDirectory) return 0
        val count = createDirs(dir.parentFile) + 1
        dir.mkdir()
        return count
    }
}
