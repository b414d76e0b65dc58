package com.miberen.mapapp.lrt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException

import androidx.core.app.NotificationCompat

import app.coords.LogUtil
import app.coords.PendingIntentFlags

import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIdsF

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Service providing the [TaskService].
 *
 */
class LongRunningTaskService : Service() {

    private val binder = TaskBinder()
    private val callbacks = RemoteCallbackList<TaskCallback>()
    /**
     * These maps are keyed by task id and filled by setTotal and publishProgress.
     */
    private val indeterminate = HashMap<String, Boolean>()
    private val totals = HashMap<String, Long>()
    private val progress = HashMap<String, Long>()
    /**
     * Throttle timestamp for publishProgress. lastNotifyTime separately throttles notification
     * rebuilds.
     */
    private var lastProgressTime: Long = 0
    private var lastNotifyTime = 0L
    private var notificationId = 0

    private var channelCreated = false
    private var clientCount: Int = 0

    private lateinit var execService: ExecutorService

    private var receiver: StopReceiver? = null

    private fun addCancelAction(builder: NotificationCompat.Builder, taskId: String) {
        val stopIntent = Intent()
            .setAction(ACTION_CANCEL_TASK)
            .putExtra(EXTRA_TASK_ID, taskId)

        // The request code is fixed at -1. FLAG_ONE_SHOT lets the pending intent fire only once.
        // The receiver registered in onCreate picks it up by its action.
        val stopPI = PendingIntent.getBroadcast(
            this.applicationContext,
            -1,
            stopIntent,
            PendingIntentFlags.withImmutable(PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        )

        builder.addAction(
            NotificationCompat.Action(DrawableIds.stopIcon, getString(ResourceIdsF.cancel), stopPI)
        )
    }

    /**
     * Stops the service if there are no clients anymore.
     */
    private fun stopIfIdle() {
        // clientCount rises in onBind and falls in onUnbind. The service stops after a completed
        // task only when no client is bound.
        if (clientCount == 0) {
            stopSelf()
        }
    }

    /**
     * Gets called from the [TaskBinder] to create the notification for this task.
     * @param task The task to create the notification for.
     * @return The created notification.
     */
    private fun buildTaskNotification(task: LongRunningTask): Notification {
        val builder = createBuilder()

        with(builder) {
            setSmallIcon(DrawableIds.taskIcon)
            val title = task.getTitle(applicationContext)
            setTicker(title)
            setContentTitle(title)
            setContentText(task.contentText)
            setOngoing(true)
            // Starts as a determinate bar at 0 of 100.
            setProgress(100, 0, false)
        }

        // Without a task-supplied intent, the declared parent stack of the activity is rebuilt so
        // Back navigates inside the app.
        val contentIntent = task.contentIntent ?: Intent(task.appContext, task.activityClass).run {
            val stackBuilder = TaskStackBuilder.create(applicationContext)
            stackBuilder.addParentStack(task.activityClass)
            stackBuilder.addNextIntent(this)
            stackBuilder.getPendingIntent(0, PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT))
        }

        builder.setContentIntent(contentIntent)

        addCancelAction(builder, task.id)
        return builder.build()
    }

    /**
     * Creates a notification channel.
     */
    private fun createChannel() {
        // Created once per service instance. Channels exist only from Android O on, which
        // createBuilder checks.
        if (!channelCreated) {
            val name = getString(ResourceIdsF.longRunningTasks)

            // Low importance with no sound, so frequent progress updates stay silent.
            val notificationChannel = NotificationChannel(CHANNEL_ID_TASK_OPERATION, name, NotificationManager.IMPORTANCE_LOW)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            notificationChannel.setSound(null, null)
            getNotificationManager().createNotificationChannel(notificationChannel)
            channelCreated = true
        }
    }

    /**
     * Broadcast the start of the given task.
     * @param task The task to broadcast the start notification for.
     */
    private fun broadcastStart(task: LongRunningTask) {
        // RemoteCallbackList allows only one broadcast at a time. The lock serialises broadcasts
        // from the worker thread and binder threads.
        synchronized(callbacks) {
            // Broadcast the start to all clients.
            try {
                val n = callbacks.beginBroadcast()
                for (i in 0 until n) {
                    // Each client is guarded separately, so one dead or failing client does not
                    // stop delivery to the others.
                    try { callbacks.getBroadcastItem(i).onTaskStarted(task) }
                    catch (e: Exception) { LogUtil.logException(e) }
                }
            } finally { callbacks.finishBroadcast() }
        }
    }

    /**
     * Creates the basic builder for the notifications to run in foreground.
     * @return The newly created builder.
     */
    private fun createBuilder(): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }

        return NotificationCompat.Builder(this, CHANNEL_ID_TASK_OPERATION)
    }

    /**
     * Helper method to cast the System.getService to get the notification manager.
     * @return The notification manager. Just a convenience.
     */
    private fun getNotificationManager(): NotificationManager {
        return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Gets a unique ID for service notifications.
     * @return The unique ID for service notifications.
     */
    private fun nextNotificationId(): Int { return ++notificationId }

    /**
     * Updates the notification for the current task to represent state [current]/[total].
     * @param task The runnning task to get the progress for.
     * @param current The current progress value.
     * @param total The total value.
     */
    private fun updateProgressNotification(task: LongRunningTask, current: Long, total: Long) {
        val now = System.currentTimeMillis()
        // At most one rebuild per second. The timestamp is shared with message updates, so either
        // kind suppresses the other.
        if (now - lastNotifyTime < 1000L) return

        val builder = createBuilder().apply {
            setSmallIcon(R.drawable.ic_stat_notif)
            setContentTitle(task.getTitle(applicationContext))
            setContentText("$current / $total")
            setOngoing(true)
            setSound(null)
            // Values must fit in Int, so totals beyond that range are scaled down before conversion.
            val scale = total / Int.MAX_VALUE + 1
            setProgress((total / scale).toInt(), (current / scale).toInt(), false)
        }

        addCancelAction(builder, task.id)

        attachContentIntent(task, builder)
        lastNotifyTime = now
    }

    private fun attachContentIntent(
        task: LongRunningTask,
        builder: NotificationCompat.Builder
    ) {
        val intent = Intent(this, task.activityClass)

        val contentIntent = task.contentIntent ?: let {
            val stackBuilder = TaskStackBuilder.create(applicationContext)
            stackBuilder.addParentStack(task.activityClass)
            stackBuilder.addNextIntent(intent)
            stackBuilder.getPendingIntent(0, PendingIntentFlags.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT))
        }

        builder.setContentIntent(contentIntent)
        val notification = builder.build()
        // 1234 is the id passed to startForeground, so this replaces the foreground notification
        // rather than adding another.
        getNotificationManager().notify(1234, notification)
    }

    /**
     * Updates the notification for the given task with a message that is part of the current progress.
     * @param task The task that is running.
     * @param prgMsg The message of the task to tell more detailed, what it is doing.
     */
    private fun updateMessageNotification(task: LongRunningTask, prgMsg: CharSequence) {
        val now = System.currentTimeMillis()
        if ((now - lastNotifyTime) < 1000) return

        val builder = createBuilder().apply {
            setSmallIcon(R.drawable.ic_stat_notif)
            setContentTitle(task.getTitle(applicationContext))
            setContentText(prgMsg)
            setOngoing(true)
            setSound(null)
            // Without a known total the bar is indeterminate.
            setProgress(1, 0, true)
        }

        addCancelAction(builder, task.id)

        attachContentIntent(task, builder)

        lastNotifyTime = now
    }

    /**
     * Can be called by the running task implementation to update the notification and broadcast the progress to all
     * clients that bind to the service.
     * @param task The task that is running.
     * @param prgsVal The current progress value.
     * @param prgMsg An optional message to tell more about the current status in the task.
     */
    fun publishProgress(task: LongRunningTask, prgsVal: Long, prgMsg: CharSequence?) {
        val now = System.currentTimeMillis()
        // Calls inside the one-second window are dropped completely. Neither the progress map nor
        // the clients see those values.
        if (now - lastProgressTime < 1000L) return // throttle

        val id = task.id

        // Without setTotal or with an unknown total, clients receive 100 as the maximum, and the
        // notification only changes when a message is given.
        val maxVal = totals[id]?.takeIf { indeterminate[id] != true } ?: 100L

        if (totals.containsKey(id) && indeterminate[id] != true) {
            updateProgressNotification(task, prgsVal, maxVal)
        } else {
            prgMsg?.let { updateMessageNotification(task, it) }
        }

        progress[id] = prgsVal
        synchronized(callbacks) {
            // Broadcast to all clients the new value.
            try {
                val n = callbacks.beginBroadcast()
                for (i in 0 until n) {
                    try { callbacks.getBroadcastItem(i).onProgress(id, prgsVal, maxVal, prgMsg) }
                    catch (e: Exception) { LogUtil.logException(e) }
                }
            } finally { callbacks.finishBroadcast() }
        }
        lastProgressTime = now
    }

    /**
     * To be called from the task - if the maximum progress value is known - before the actual work starts.
     * @param task The running task.
     * @param total The estimated max value or -1 if unknown
     */
    fun setTotal(task: LongRunningTask, total: Long) {
        val id = task.id
        // -1 marks an unknown total. The value is still stored in totals.
        indeterminate[id] = total == -1L
        totals[id] = total
    }

    /**
     * To be called from the task after its completion.
     * @param task The task that is completed.
     * @param msgResId A string resource containing information about the result of the completion.
     * @param success True if the task completed successfully, false otherwise.
     */
    fun completeTaskWithResId(task: LongRunningTask, msgResId: Int, success: Boolean) {
        val msg1 = getString(msgResId)
        completeTask(task, msg1, success)
    }

    /**
     * To be called from the task after its completion.
     * @param task The task that is completed.
     * @param msg A string containing information about the result of the completion.
     * @param success True if the task completed successfully, false otherwise.
     */
    fun completeTask(task: LongRunningTask, msg: String, success: Boolean) {
        // Cleared first, so isIdle and startTask accept a new task right away.
        task.isRunning = false
        val notificationManager = getNotificationManager()
        // Removes the progress notification. The result gets a fresh id, so results of earlier
        // tasks remain visible.
        notificationManager.cancel(1234)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID_TASK_OPERATION)
            .setSmallIcon(R.drawable.ic_stat_notif)

        with (builder) {
            setContentTitle(task.getTitle(applicationContext))
            setContentText(msg)
            setContentIntent(task.contentIntent ?: let {
                val intent = Intent(task.appContext, task.activityClass)

                val stackBuilder = TaskStackBuilder.create(applicationContext)
                stackBuilder.addParentStack(task.activityClass)
                stackBuilder.addNextIntent(intent)

                // The result intent can be sent only once.
                stackBuilder.getPendingIntent(0, PendingIntentFlags.withImmutable(PendingIntent.FLAG_ONE_SHOT))
            })
            setAutoCancel(true)
        }

        notificationManager.notify(nextNotificationId(), builder.build())

        synchronized(callbacks) {
            // Broadcast the completion to all clients.
            try {
                val n = callbacks.beginBroadcast()
                for (i in 0 until n) {
                    try { callbacks.getBroadcastItem(i).onTaskFinished(task.id, msg, success) }
                    catch (e: Exception) { LogUtil.logException(e) }
                }
            } finally { callbacks.finishBroadcast() }
        }
        // Foreground state ends only after all clients have been told of the completion.
        this.stopForeground(true)
        stopIfIdle()
    }

    override fun onBind(intent: Intent?): IBinder {
        clientCount++
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // A single thread, so submitted tasks run one after another.
        execService = Executors.newSingleThreadExecutor()

        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_CANCEL_TASK)
        val stopReceiver = StopReceiver()
        receiver = stopReceiver
        PendingIntentFlags.registerReceiverCompat(this, stopReceiver, intentFilter, false)
    }

    override fun onDestroy() {
        receiver?.let { unregisterReceiver(it) }
        // shutdown does not interrupt a task that is already running.
        execService.shutdown()
        getNotificationManager().cancel(1234)
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        clientCount--
        if (binder.isIdle()) stopIfIdle()
        return super.onUnbind(intent)
    }

    /**
     * Defining the task service stub
     */
    inner class TaskBinder : TaskService.TaskServiceStub() {

        private var currentTask: LongRunningTask? = null
        private var lastError: Exception? = null

        override fun startTask(task: LongRunningTask): Int {
            // Returns -2 while a task is running, -1 when setup below throws, with the exception
            // kept in lastError. Otherwise it returns 1.
            if (currentTask?.isRunning == true) return -2

            val serviceIntent = Intent(applicationContext, LongRunningTaskService::class.java)
            // An explicit start keeps the service alive while the task runs, even if every client
            // unbinds.
            startService(serviceIntent)

            try {
                task.startTime = System.currentTimeMillis()
                // Order matters: the service must be attached and running set before execute, so
                // run can use taskService and isTaskRunning is already true.
                task.attachService(this@LongRunningTaskService)
                currentTask = task
                task.isRunning = true

                val notification = buildTaskNotification(task)
                // Uses the same id 1234 that progress updates replace and completeTask cancels.
                this@LongRunningTaskService.startForeground(1234, notification)
                broadcastStart(task)

                execService.execute(task)
            } catch (e: Exception) {
                lastError = e
                task.isRunning = false
                this@LongRunningTaskService.stopForeground(true)
                return -1
            }
            return 1
        }

        override fun isIdle(): Boolean {
            return currentTask?.let { !it.isRunning } ?: true
        }

        override fun isTaskRunning(id: String): Boolean {
            return id == currentTask?.id && currentTask?.isRunning == true
        }

        override fun registerCallback(cb: TaskCallback) {
            callbacks.register(cb)
        }

        override fun unregisterCallback(cb: TaskCallback) {
            callbacks.unregister(cb)
        }

        override fun getCurrentTask(): LongRunningTask? {
            // A finished task is not reported, although it stays in currentTask.
            return currentTask?.takeIf { it.isRunning }
        }

        override fun cancel(taskId: String): Boolean {
            val task = currentTask
            return if (task != null && taskId == task.id) {
                // Only flags the task. The task ends when it next checks the flag, but the
                // foreground notification is dropped immediately.
                task.cancel()
                this@LongRunningTaskService.stopForeground(true)
                true
            } else false
        }
    }

    private inner class StopReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (binder != null && intent != null) {
                try {
                    when (intent.action) {
                        ACTION_CANCEL_TASK -> {
                            // A broadcast without a task id is ignored.
                            intent.getStringExtra(EXTRA_TASK_ID)?.let { binder.cancel(it) }
                        }
                    }
                } catch (e: RemoteException) {
                    LogUtil.logException(e)
                }
            }
        }
    }

    companion object {

        private const val ACTION_CANCEL_TASK = "stop_Task"
        private const val EXTRA_TASK_ID = "task_id"
        private const val CHANNEL_ID_TASK_OPERATION = "lr_tasks"
    }
}
