/*
 * Deletes a directory tree through StatFsHelper.deleteDir, turns the listener's file counts into
 * task progress and reports completion once the deletion returns.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import com.miberen.mapapp.ResourceIdsF
import util.DirDeleteListener
import app.coords.StatFsHelper
import java.io.File
import java.io.IOException

/**
 * Deletes a folder through LongRunningTaskService.
 */
class DeleteDirTask(activity: Activity, id: String, private val dir2Delete: File) :
    LongRunningTask(activity, id) {

    constructor(activity: Activity, dir2Delete: File) : this(
        activity, DeleteDirTask::class.java.name, dir2Delete
    )

    private var runningTask: DirDeleteListener? = null

    /**
     * Cancellation is forwarded to the listener, which exists only once run has created it; before
     * that, this call changes nothing.
     */
    override fun cancel() {
        runningTask?.let {
            it.cancel()
            isCancelled = true
        }
    }

    override fun getTitle(ctx: Context): String = ctx.getString(ResourceIdsF.deleting_x, dir2Delete.absolutePath)

    override fun run() {
        try {
            isRunning = true

            runningTask = object : DirDeleteListener() {
                private var isFirst = true

                // The first callback sets the total from totalFileCount, and every callback then
                // publishes the count deleted so far.
                override fun onProgress(filesDeleted: Int, totalFileCount: Int) {
                    if (isFirst) {
                        taskService.setTotal(this@DeleteDirTask, totalFileCount.toLong())
                        isFirst = false
                    }
                    taskService.publishProgress(
                        this@DeleteDirTask, filesDeleted.toLong(), null
                    )
                }
            }

            StatFsHelper.deleteDir(dir2Delete, runningTask!!)
        } catch (e: IOException) {
            error = e
        } finally {
            isRunning = false
        }

        // This runs after isRunning is cleared, and it reports success only if no IOException was
        // stored in error.
        taskService.completeTaskWithResId(this, ResourceIdsF.task_finished, error == null)
    }
}
