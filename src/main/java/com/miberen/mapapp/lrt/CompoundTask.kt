package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import com.miberen.mapapp.ResourceIdsF
import app.coords.LogUtil

/**
 * Compound task: it's possible to make sure one task is executed after the other.
 */
abstract class CompoundTask(activity: Activity, id: String, private val title: String, vararg tasks: LongRunningTask) : LongRunningTask(activity, id) {

    private var tasks: Array<LongRunningTask> = arrayOf(*tasks)

    /**
     * The tasks are copied into a new array with the given task appended, so it runs after all
     * tasks passed to the constructor.
     */
    protected fun addTask(task: LongRunningTask) {
        val tmp = mutableListOf<LongRunningTask>()
        for (i in 0 until this.tasks.size) {
            tmp.add(this.tasks[i])
        }
        tmp.add(task)
        this.tasks = tmp.toTypedArray()
    }

    override fun getTitle(ctx: Context): String = title

    /** Runs after the sub-tasks, also after a cancellation or failure, before completion is reported. */
    protected open fun onSubTasksDone() {}

    override fun run() {
        isRunning = true
        var failed = false
        try {
            // With 3 sub-tasks the total is 4, and the last published step is 3.
            taskService.setTotal(this, tasks.size.toLong() + 1)

            for (i in tasks.indices) {
                taskService.publishProgress(this, i + 1.toLong(), tasks[i].getTitle(appContext))

                // Skip the remaining tasks once cancelled.
                if (!isCancelled) {
                    tasks[i].run()
                }
            }
        } catch (e: Exception) {
            LogUtil.logExceptionTagged(e)
            failed = true
        } finally {
            onSubTasksDone()
            // This runs whether the loop ended normally, was cancelled or threw, and it reports
            // success as false only when a sub-task threw.
            taskService.completeTaskWithResId(this,
                if (isCancelled) ResourceIdsF.task_cancelled else ResourceIdsF.task_finished, !failed)
            isRunning = false
        }
    }
}
