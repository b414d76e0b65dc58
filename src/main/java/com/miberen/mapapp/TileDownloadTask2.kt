/*
 * Runs one tile save as a task. The tile source's saver writes the tile to outFile, and unless the
 * task was cancelled, the retriever is notified with result 3 on success, or 4 on failure or an
 * exception.
 */
package com.miberen.mapapp

import android.content.Context
import app.coords.LogUtil
import java.io.File

/**
 * A task saving a single tile to the given file and reporting the result to the retriever.
 */
internal class TileDownloadTask2(
    ctx: Context,
    private val retriever: FsProvider,
    tile: MapTile,
    private val outFile: File,
    private val callback: LoadCallback)
    : TileTask(tile) {

    private val tileSaver: FallbackTileSource? = tile.source.createTileSaver(ctx)

    override fun run() {
        try {
            setRunning(true)
            // A source that supplies no saver counts as a failure.
            val success = tileSaver?.saveTile(tile.x, tile.y, tile.zoom, outFile) ?: false
            if (!isCancelled) {
                retriever.notifyResult(callback, if (success) 3 else 4, tile)
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
            if (!isCancelled) {
                retriever.notifyResult(callback, 4, tile)
            }
        } finally {
            // finishLoading and clearing the running flag happen on every path, whether cancelled
            // or not.
            retriever.finishLoading(tile)
            setRunning(false)
        }
    }
}
