/*
 * Recomputes cached-map statistics for each id in blkIds by enumerating every tile of the map's
 * bounding box and zoom range through a CacheProgressListener, which counts what is on disk and
 * writes the result back. Ids with no stored record or no buildable layer are logged and skipped.
 * A top-level task reports completion to the service, while a subtask leaves that to its caller.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import android.os.StatFs

import app.coords.LogUtil
import app.coords.TileDownloadCallbacks

import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.CachedMapLayerFactory
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.manager.BulkDownloadManager

/**
 * Task to update the cached map information from the tiles stored in the cache.
 *
 */
class UpdateCachedMapInfoTask(
    activity: Activity,
    private val isSubTask: Boolean,
    private vararg val blkIds: Long
) : LongRunningTask(activity) {

    internal val context: Context = activity.applicationContext
    /**
     * Internal so that CacheProgressListener can reach the manager through the task.
     */
    internal val downloadManager: BulkDownloadManager = BulkDownloadManager.getInstance(context)

    override fun getTitle(ctx: Context): String {
        return ctx.getString(ResourceIdsF.updateCachedMapInfo)
    }

    override fun run() {
        isRunning = true
        val cacheDir = CacheDirProvider.getCacheRoot(context)
        // Passed to each listener so tile sizes are rounded up to whole blocks of this file
        // system.
        val blockSize = StatFs(cacheDir.absolutePath).blockSize

        blkIds.indices.forEach { i ->
            val info = downloadManager.getCachedMapInfo(blkIds[i])
            if (null == info) {
                LogUtil.log("blkInfo is null!")
                return@forEach
            }

            val tcInfo = CachedMapLayerFactory.create(context, info)
            if (null == tcInfo) {
                LogUtil.log("tcInfo is null!")
                return@forEach
            }

            val callbacks = TileDownloadCallbacks()
            // The expected tile count over the zoom range is stored as estimatedSize alongside the
            // counted tiles.
            val estimatedSize = callbacks.countTiles(info.bbox!!, info.minZoom, info.maxZoom)
            // A new listener per map keeps each map's counters separate.
            val listener = CacheProgressListener(tcInfo, cacheDir, blockSize, this@UpdateCachedMapInfoTask, info, estimatedSize)
            callbacks.enumerate(info.bbox!!, info.minZoom, info.maxZoom, listener)
        }
        if (!isSubTask) {
            // Success is always reported as true; only the message shows whether the run was
            // cancelled.
            taskService.completeTaskWithResId(
                this, if (isCancelled) ResourceIdsF.task_cancelled else ResourceIdsF.task_finished, true
            )
        }
        isRunning = false
    }
}
