package com.miberen.mapapp.lrt

import android.app.Activity
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.manager.BulkDownloadManager
import java.io.File

/**
 * Task to delete a bulkdownload
 */
class DeleteBulkdownloadTask(activity: Activity, blkInfo: BulkDownloadManager.CachedMapInfo, intersectingIDs: LongArray?) :
    CompoundTask(
        activity, DeleteBulkdownloadTask::class.java.name,
        activity.getString(ResourceIdsF.delete_bulk_download),
        DeleteBulkdownloadTileFilesTask(activity, blkInfo, true),
        DeleteEmptyDirsTask(activity, File(blkInfo.localPath), true)
    ) {

    private val cachedMapInfo = blkInfo

    private val bulkDownloadManager = BulkDownloadManager.getInstance(activity) as BulkDownloadManager

    /**
     * The cache info update is appended, so it runs after the tile files and empty directories are
     * deleted.
     */
    init {
        if (intersectingIDs != null && intersectingIDs.isNotEmpty()) {
            addTask(UpdateCachedMapInfoTask(activity, true, *intersectingIDs))
        }
    }

    /**
     * The compound run catches sub-task exceptions, so the cached map entry is deleted even after
     * a cancellation or failure, and before the task reports that it finished.
     */
    override fun onSubTasksDone() {
        bulkDownloadManager.removeCachedMapInfo(cachedMapInfo.id)
    }
}
