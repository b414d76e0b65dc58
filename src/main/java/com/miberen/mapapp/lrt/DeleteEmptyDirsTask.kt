/*
 * Removes empty directories beneath a start directory, walking depth first so that parents emptied
 * by the removal of their children can be removed too. The start directory itself is never
 * deleted.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import com.miberen.mapapp.ResourceIdsF
import app.coords.LogUtil
import app.coords.StatFsHelper
import java.io.File

/**
 * Recursively deletes the empty sub directories below a start directory.
 */
class DeleteEmptyDirsTask(
    activity: Activity, private val startDir: File, private val isSubTask: Boolean
) :
    LongRunningTask(activity) {

    /**
     * A directory that still has sub-directories is kept. A lone .nomedia file is deleted first so
     * that the directory can then be removed.
     */
    private fun isDeletableDir(dir: File): Boolean {
        if (StatFsHelper.getSubDirs(dir).isNotEmpty()) {
            return false
        }
        val files = StatFsHelper.getFiles(dir)
        if (files.size > 1) {
            return false
        } else if (files.size == 1) {
            if (".nomedia" == files[0].name) {
                files[0].delete()
            }
        }
        return true
    }

    private fun deleteEmptyDirs(startDir: File) {
        for (subDir in StatFsHelper.getSubDirs(startDir)) {
            // Recursing before the check removes the children first, so a parent that held only
            // empty directories is already empty when it is checked.
            deleteEmptyDirs(subDir)
            if (isDeletableDir(subDir)) {
                LogUtil.log("Deleting dir ${subDir.absolutePath}")
                subDir.delete()
            }
        }
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(ResourceIdsF.deleting_empty_dirs)
    }

    override fun run() {
        if (!startDir.isDirectory) return

        isRunning = true

        try {
            deleteEmptyDirs(startDir)
        } finally {
            // As a sub-task, it leaves reporting completion to the enclosing compound task.
            if (!isSubTask) {
                taskService.completeTaskWithResId(
                    this, if (isCancelled) ResourceIdsF.task_cancelled else ResourceIdsF.task_finished, true
                )
            }
            isRunning = false
        }
    }
}
