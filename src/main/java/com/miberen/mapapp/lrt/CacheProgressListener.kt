/*
 * Counts, for one cached map, how many of its enumerated tiles exist on disk and how much space
 * they take, then saves those totals or drops the map's record. The enumerator calls onTile for
 * each tile, onFinished once at the end, and polls isCancelled, which reads the owning task's
 * cancel flag. The counters start at zero and are never reset, so reusing an instance would add to
 * earlier totals.
 */
package com.miberen.mapapp.lrt

import app.coords.StatFsHelper
import app.coords.TileDownloadCallbacks

import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.manager.BulkDownloadManager

import java.io.File

internal class CacheProgressListener(
    private val layer: TiledMapLayer,
    private val file: File,
    private val blockSize: Int,
    private val task: UpdateCachedMapInfoTask,
    private val info: BulkDownloadManager.CachedMapInfo,
    private val estimatedSize:Long,
) : TileDownloadCallbacks.TileDownloadListener {
    private var accumulatedBytes: Long = 0
    private var existingCount = 0L
    private var missingCount = 0L

    override fun onZoomLevelStarted(
        totalCnt: Int,
        currentIdx: Long,
        x: Long,
        y: Long,
        z: Long
    ) {

    }

    override fun onTile(x: Long, y: Long, z: Int) {
        // Tile paths from the layer are resolved under the cache root passed in as file.
        val tileFile = File(file, layer.getTilePath(x, y, z))
        if (tileFile.exists()) {
            // existingCount plus missingCount equals the number of tiles visited.
            existingCount++
            // size on disk, rounded up to whole file system blocks
            accumulatedBytes += StatFsHelper.roundUpToBlocks(tileFile.length(), blockSize.toLong())
        } else {
            missingCount++
        }
    }

    override fun onFinished() {
        // With no tile on disk, for example 0 existing and 120 missing, the record is removed
        // rather than updated.
        if (existingCount > 0) {
            task.downloadManager
                .updateCachedMapInfo(
                    task.context,
                    info.id,
                    "",
                    layer,
                    info.minZoom,
                    info.maxZoom,
                    estimatedSize,
                    0,
                    existingCount,
                    missingCount,
                    accumulatedBytes
                )
        } else {
            task.downloadManager.removeCachedMapInfo(info.id)
        }
    }

    override fun isCancelled(): Boolean {
        // The cancel flag is protected in the task, so it is read through this internal accessor.
        return task.isCancelled2()
    }
}
