package com.miberen.mapapp.lrt

import android.os.IInterface

/**
 * Told by [LongRunningTaskService] (on the task's thread) how its task fares.
 */
interface TaskCallback : IInterface {

    fun onTaskStarted(task: LongRunningTask)

    /** [value] of [max] done; [msg] says what is being done, if anything. */
    fun onProgress(id: String, value: Long, max: Long, msg: CharSequence?)

    /** The task ended with [msg]; [ok] is false when it failed. */
    fun onTaskFinished(id: String, msg: String, ok: Boolean)

    /**
     * A screen's listener of the task of a [LongRunningTaskRunner], told on the main thread.
     */
    interface LongRunningTaskListener {

        /** A task was started while the runner was connected. */
        fun onTaskStarted(task: LongRunningTask) {}

        /** The runner connected while [task] was already running. */
        fun onTaskAttached(task: LongRunningTask?) {}

        fun onTaskProgress(taskId: String, progress: Long, max: Long, msg: CharSequence?)

        fun onTaskFinished(taskId: String, msg: String, ok: Boolean)
    }
}
