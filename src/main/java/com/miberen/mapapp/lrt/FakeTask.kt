/*
 * Simulates a long-running task by sleeping between steps and publishing progress. It also sets a
 * one-shot, immutable pending intent that starts the cached maps list activity as its content
 * intent.
 */
package com.miberen.mapapp.lrt

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.miberen.mapapp.CachedMapsListFragmentActivity
import app.coords.PendingIntentFlags

/**
 * Fake task that only simulates progress.
 */
class FakeTask(
    startingActivity: Activity,
    private val overall: Int = 50000,
    private val inc: Int = 1000,
    private val sleep: Int = 1000
) : LongRunningTask(
    startingActivity, FakeTask::class.java.name
) {

    init {
        val intent = Intent(startingActivity.applicationContext, CachedMapsListFragmentActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(startingActivity.applicationContext, 0, intent,
            PendingIntentFlags.withImmutable(PendingIntent.FLAG_ONE_SHOT))
        contentIntent = pendingIntent
    }

    override fun getTitle(ctx: Context): String = "A Fake..."

    override fun run() {
        isRunning = true
        taskService.setTotal(this, (overall).toLong())
        var i = 0
        // With the defaults, i takes the values 0, 1000, … 49000, sleeping one second before each
        // publish, and then ends at 50000.
        while (i < overall && !isCancelled) {
            SystemClock.sleep(sleep.toLong())
            val processInfo = "Fake " + i + " von " + overall + " ..."
            taskService.publishProgress(this, i.toLong(), processInfo)
            i += inc
        }

        // Success requires the loop to have reached overall. With the defaults, a run that is not
        // cancelled ends at exactly 50000, while a cancellation leaves i below it.
        val success = i == overall
        taskService.completeTask(
            this,
            "Fake ${if (success) "finished!" else "stopped."}",
            success
        )
        isRunning = false
    }
}
