/*
 * Walks the tree below a start directory and collects the files or directories, depending on the
 * target type, whose names end with the given expression. It then completes with a message giving
 * how many were found. Success is reported only if the task was not cancelled.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import util.FileWalkCallback
import app.coords.StatFsHelper
import java.io.File

class FindFilesTask(
    activity: Activity,
    private val startDir: File,
    private val type: TargetType,
    private val match: MatchMode,
    private val matchExpr: String
) :
    LongRunningTask(activity) {

    enum class TargetType { FILE, FOLDER }
    enum class MatchMode { ENDSWITH }

    override fun getTitle(ctx: Context): String = "Searching for matching files..."

    override fun run() {
        isRunning = true
        taskService.publishProgress(this, -1, "Started searching for $matchExpr")

        val result = ArrayList<File>()
        // The walk ends when the tree is exhausted or the task is cancelled.
        val callback = object : FileWalkCallback<File> {
            private var cancelled: Boolean = false

            override fun onFile(t: File) {
                // Entries of the other kind return early, so a FOLDER search never collects
                // regular files and a FILE search never collects directories.
                when (type) {
                    TargetType.FILE -> {
                        if (!t.isFile) {
                            return
                        }
                    }
                    TargetType.FOLDER -> {
                        if (!t.isDirectory) return
                    }
                }

                val matches = t.name.endsWith(matchExpr)
                if (matches) {
                    result.add(t)
                }
            }

            // Either flag ends the walk, but only the task's own cancellation affects the success
            // reported at completion.
            override fun isCancelled(): Boolean = cancelled || this@FindFilesTask.isCancelled
        }
        StatFsHelper.walk(startDir, callback)
        val msg = if (result.size > 0) {
            "Found ${result.size} files in ${startDir.absolutePath}"
        } else {
            "No matching files found in dir ${startDir.absolutePath}"
        }
        isRunning = false
        taskService.completeTask(
            this,
            msg, !isCancelled
        )
    }
}
