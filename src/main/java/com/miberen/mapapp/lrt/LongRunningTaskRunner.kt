package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.fragment.app.FragmentManager

/**
 * A screen's link to [LongRunningTaskService]: binds the service when made, starts tasks in it and
 * tells [listener] on the main thread what the running task does. [host] hears when the service is
 * connected, and when no task runs then. [unbind] ends the link.
 */
class LongRunningTaskRunner(
    activity: Activity,
    private val listener: TaskCallback.LongRunningTaskListener? = null,
    private val host: LongRunningTaskListener? = null
) {

    /**
     * The screen that owns the runner.
     */
    interface LongRunningTaskListener {

        /** The service is bound: tasks can be started. */
        fun onServiceConnected() {}

        /** The service was bound while no task ran. */
        fun onNoTask() {}
    }

    private val appContext = activity.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private var service: TaskService.TaskServiceStub? = null
    private var bound: Boolean

    private val callback = object : TaskCallback {
        private val binder = Binder()

        override fun asBinder(): IBinder = binder

        override fun onTaskStarted(task: LongRunningTask) {
            handler.post { listener?.onTaskStarted(task) }
        }

        override fun onProgress(id: String, value: Long, max: Long, msg: CharSequence?) {
            handler.post { listener?.onTaskProgress(id, value, max, msg) }
        }

        override fun onTaskFinished(id: String, msg: String, ok: Boolean) {
            handler.post { listener?.onTaskFinished(id, msg, ok) }
        }
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = binder as TaskService.TaskServiceStub
            service = s
            s.registerCallback(callback)
            val task = s.getCurrentTask()
            if (task != null) listener?.onTaskAttached(task) else host?.onNoTask()
            host?.onServiceConnected()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    init {
        bound = appContext.bindService(
            Intent(appContext, LongRunningTaskService::class.java), connection, Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Starts [task] in the service; with [showProgress] a [TaskProgressDialogFragment] in [fm]
     * follows it. Returns 1 when started, -2 while another task runs and -1 while the service is
     * not connected.
     */
    fun startTask(activity: Activity, fm: FragmentManager, task: LongRunningTask, showProgress: Boolean = false): Int {
        val s = service ?: return -1
        val result = s.startTask(task)
        if (result == 1 && showProgress) {
            TaskProgressDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("task.id", task.id)
                    putString("task.title", task.getTitle(activity))
                    putString("task.msg", task.contentText)
                }
            }.show(fm, "pgr_frg")
        }
        return result
    }

    /** The running task, null when none runs or the service is not connected. */
    fun getCurrentTask(): LongRunningTask? = service?.getCurrentTask()

    /** True when the service is connected and runs no task. */
    fun isTaskFinished(): Boolean = service?.isIdle() == true

    /** Stops following the task and unbinds the service; the runner can't be used after. */
    fun unbind() {
        service?.unregisterCallback(callback)
        service = null
        if (bound) {
            appContext.unbindService(connection)
            bound = false
        }
    }
}
