package com.miberen.mapapp.lrt

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.os.Parcel
import android.os.Parcelable

/**
 * Abstract task to execute a input-less job in a thread and with a notification that shows the job's progress.
 *
 */
abstract class LongRunningTask : Runnable, Parcelable {

    /**
     * The internal ID. Defaults to the implementation class' name.
     */
    val id: String

    /**
     * If the task is running.
     */
    var isRunning = false

    /**
     * The execution start time in milliseconds.
     */
    var startTime: Long = 0

    /**
     * True, if the task has been cancelled. Must be tested regularly inside [run]. (Its getter has
     * another JVM name, so a task can be a tile listener with its own isCancelled().)
     */
    @get:JvmName("isTaskCancelled")
    protected var isCancelled = false

    /**
     * An optional error.
     */
    var error: Exception? = null
        protected set

    /**
     * The intent to be used for the notification. If none, a default 'go back into the app' intent is used.
     */
    var contentIntent: PendingIntent? = null

    /**
     * A text that will be shown in the notification if not null.
     */
    val contentText: String? = null

    /**
     * For internal use only.
     */
    protected lateinit var taskService: LongRunningTaskService

    /**
     * For internal use only.
     */
    fun attachService(taskService: LongRunningTaskService) {
        // The service calls this before execution. taskService is lateinit, so reading it in run
        // before attachment throws.
        this.taskService = taskService
    }

    /**
     * The application context.
     */
    val appContext: Context

    /**
     * The activity class that started this task and that will be reopened on clicking the notification.
     */
    val activityClass: Class<out Activity>

    /**
     * Constructor.
     * @param startingActivity The activity that started this task and that will be reopened on clicking the notification.
     */
    protected constructor(startingActivity: Activity) {
        // Stores only the runtime class and the application context, so the task keeps no
        // reference to the activity itself. The notification reopens that exact subclass.
        this.activityClass = startingActivity::class.java
        // The default id is the runtime class name, so two instances of one task class share an
        // id. The service matches cancel and isTaskRunning requests by this id.
        this.id = this::class.java.name
        this.appContext = startingActivity.applicationContext
    }

    /**
     * Constructor.
     * @param startingActivity The activity that started this task and that will be reopened on clicking the notification.
     * @param id The internal ID of the task.
     */
    protected constructor(startingActivity: Activity, id: String) {
        this.activityClass = startingActivity::class.java
        this.id = id
        this.appContext = startingActivity.applicationContext
    }

    /**
     * Gets called when the task gets cancelled from the outside. Sets [isCancelled] to true.
     */
    open fun cancel() {
        // Only sets the flag. Nothing interrupts the worker thread, so the task keeps running
        // until run or a listener polls the flag.
        isCancelled = true
    }

    /**
     * To be used from the outside.
     * @return True if [cancel] has been called.
     */
    internal fun isCancelled2(): Boolean {
        // Exposes the protected flag to code in this module, such as CacheProgressListener.
        return isCancelled
    }

    /**
     * Tasks must return a string that identifies the current task. Will be used as the title in the notification.
     * @param ctx A context to be used for translation etc.
     * @return String defining the current task
     */
    abstract fun getTitle(ctx: Context): String

    /**
     * No file descriptors are contained.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) { }

    companion object {

        @JvmField
        var CREATOR: Parcelable.Creator<*>? = null
    }

}
