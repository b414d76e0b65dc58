package com.miberen.mapapp.lrt

import android.os.Binder

/**
 * What [LongRunningTaskService] offers its clients: one task at a time, its state, and the
 * callbacks that follow it.
 */
interface TaskService {

    /** Starts [task]: 1 when it was started, -2 while another task runs. */
    fun startTask(task: LongRunningTask): Int

    /** True when no task runs. */
    fun isIdle(): Boolean

    /** True when the task with the given id runs. */
    fun isTaskRunning(id: String): Boolean

    fun registerCallback(cb: TaskCallback)

    fun unregisterCallback(cb: TaskCallback)

    /** The running task, null when none runs. */
    fun getCurrentTask(): LongRunningTask?

    /** Cancels the running task if it has the given id; false when it has not. */
    fun cancel(taskId: String): Boolean

    /**
     * The binder that the service returns to its clients.
     */
    abstract class TaskServiceStub : Binder(), TaskService
}
