/*
 * Walks the tree below a start directory, deletes each regular file whose name ends with the given
 * expression, and completes with the number of files deleted.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import util.FileWalkCallback
import app.coords.StatFsHelper
import java.io.File

class DeleteFilesTask(
    activity: Activity,
    private val startDir: File,
    private val match: MatchMode,
    private val matchExpr: String
) :
    LongRunningTask(activity) {

    enum class MatchMode { ENDSWITH }

    private var deletedCount = 0

    override fun getTitle(ctx: Context): String = "Deleting files ending with $matchExpr"

    override fun run() {
        isRunning = true
        // Reset so that each run reports only its own deletions.
        deletedCount = 0
        taskService.publishProgress(
            this, -1, "Started file deletion $matchExpr"
        )
        StatFsHelper.walk(startDir, object : FileWalkCallback<File> {
            override fun onFile(t: File) {
                if (t.isFile) {
                    if (t.name.endsWith(matchExpr)) {
                        // Only deletions that succeed are counted.
                        if (t.delete()) {
                            deletedCount++
                        }
                    }
                }
            }

            // The walk checks this to stop early after a cancellation.
            override fun isCancelled(): Boolean = this@DeleteFilesTask.isCancelled
        })

        taskService.completeTask(
            this,
            "Deleted $deletedCount matching files.",
            true
        )
        isRunning = false
    }
}
