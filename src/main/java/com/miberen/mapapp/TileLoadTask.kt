/*
 * Produces a map tile by rendering it locally into the cache file instead of downloading it. It
 * then reports to the download listener exactly as a download would. Success passes the file size
 * and whether directories were created. A missing local path, a failed render or any exception
 * reports failure. No callback is made once the task is cancelled.
 */
package com.miberen.mapapp

import app.coords.LogUtil
import java.io.File

class TileLoadTask(tile: MapTile, fRoot: File, private val renderer: FallbackTileSource, callback: TileDownloadTask.TileDownloadListener)
    : TileDownloadTask(tile, fRoot, callback) {

    override fun run() {
        try {
            // A null local file means there is nowhere to render into, which counts as a failure.
            tile.localFile(cacheName)?.also {
                // The parent folders must exist before render writes the file; the result is
                // passed on to the listener.
                val dirsCreated = createDirs(it.parentFile)
                if (renderer.render(tile.x, tile.y, tile.zoom, it)) {
                    if (!isCancelled) {
                        // The file length is narrowed to Int for the listener.
                        listener.onTileDownloaded(tile, it.length().toInt(), dirsCreated)
                    }
                } else {
                    if (!isCancelled) {
                        listener.onTileFailed(tile)
                    }
                }
            } ?: run {
                if (!isCancelled) {
                    listener.onTileFailed(tile)
                }
            }

        } catch (e: Exception) {
            // Any exception, including one from creating folders, is logged and treated as a
            // failed tile.
            LogUtil.logException(e)
            if (!isCancelled) {
                listener.onTileFailed(tile)
            }
        }
    }
}
