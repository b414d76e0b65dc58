/*
 * Deletes the tile files of one cached map by enumerating each tile coordinate in its bounding box
 * and zoom range and removing the matching file if it exists. Run alone, it counts the tiles
 * first, reports a percentage and completes the task itself. Run as a sub-task of a compound task,
 * it skips the count and all reporting, so the enclosing task owns progress and completion.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.manager.BulkDownloadManager
import app.coords.TileDownloadCallbacks
import java.io.File

/**
 * Deletes the tile-files for a bulkdownload
 */
class DeleteBulkdownloadTileFilesTask(activity: Activity, blkInfo: BulkDownloadManager.CachedMapInfo, private val isSubTask: Boolean) : LongRunningTask(activity) {

    private val cachedMapInfo = blkInfo

    private var deletedCount = 0L

    private var lastProgress = 0

    override fun getTitle(ctx: Context): String {
        return ctx.getString(ResourceIdsF.deleting_x, "\u2026")
    }

    override fun run() {
        // Without a bounding box there are no tiles to enumerate, so the method returns before the
        // task is marked as running.
        val box = cachedMapInfo.bbox ?: return

        isRunning = true
        val dloadCb = TileDownloadCallbacks()
        // As a sub-task the total is never used for progress, so 1 stands in for the tile count
        // and saves a second full pass over the box.
        val total = if (isSubTask) 1L else dloadCb.countTiles(
                box, cachedMapInfo.minZoom, cachedMapInfo.maxZoom)

        if (!isSubTask) {
            taskService.setTotal(this, 100L)
        }

        dloadCb.enumerate(box, cachedMapInfo.minZoom, cachedMapInfo.maxZoom,
                object : TileDownloadCallbacks.TileDownloadListener {
                    override fun onZoomLevelStarted(x: Int, y: Long, z: Long, tileCount: Long, total: Long) {}

                    override fun onTile(minX: Long, minY: Long, zoomLevel: Int) {
                        // The path is localPath, a slash if missing, then zoom/x/y, the image
                        // extension and the optional suffix. For example, "/maps/a" with zoom 12,
                        // x 2200, y 1343 and ".png" gives "/maps/a/12/2200/1343.png".
                        val sb = StringBuilder(cachedMapInfo.localPath!!)
                        if (!cachedMapInfo.localPath!!.endsWith("/")) {
                            sb.append("/")
                        }
                        sb.append(zoomLevel).append("/").append(minX).append("/").append(minY)
                                .append(cachedMapInfo.imgExt)
                        if (cachedMapInfo.suffix != null) {
                            sb.append(cachedMapInfo.suffix)
                        }

                        val tf = File(sb.toString())
                        if (tf.exists()) {
                            tf.delete()
                            deletedCount++

                            if (!isSubTask) {
                                // This is a percentage of all tiles in the box, but only files
                                // that existed are counted. With 2000 tiles, every 20 deletions
                                // add one percent, and progress is published only when that
                                // integer changes.
                                val progress = (deletedCount * 100 / total).toInt()
                                if (progress != lastProgress) {
                                    taskService.publishProgress(this@DeleteBulkdownloadTileFilesTask, progress.toLong(),
                                            appContext.getString(ResourceIdsF.deleting_x, "$deletedCount / $total"))
                                    lastProgress = progress
                                }
                            }
                        }
                    }

                    // isRunning is cleared only here, so this depends on enumerate calling
                    // onFinished.
                    override fun onFinished() {
                        if (!isSubTask) {
                            taskService.completeTaskWithResId(this@DeleteBulkdownloadTileFilesTask, ResourceIdsF.task_finished, true)
                        }
                        isRunning = false
                    }

                    // Lets the enumeration stop early once this task is cancelled.
                    override fun isCancelled(): Boolean =
                        this@DeleteBulkdownloadTileFilesTask.isCancelled
                })
    }
}
