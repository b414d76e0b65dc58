/*
 * Accepts each scheduled job, sleeps five seconds on an AsyncTask background thread, then reports
 * the job finished on the main thread without asking for a reschedule.
 */
package com.miberen.mapapp

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.AsyncTask
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class CacheMapService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        JobFinishTask(this).execute(params)
        // True keeps the job open after return; it ends only when onPostExecute calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // False asks the scheduler not to retry a stopped job.
        return false
    }

    private class JobFinishTask(private val jobService: JobService) : AsyncTask<JobParameters, Void, JobParameters>() {
        override fun doInBackground(vararg params: JobParameters): JobParameters {
            SystemClock.sleep(5000)
            return params[0]
        }

        override fun onPostExecute(result: JobParameters) {
            jobService.jobFinished(result, false)
        }
    }
}
