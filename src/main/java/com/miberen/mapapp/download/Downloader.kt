/*
 * Runs each ARequest on one background thread, so downloads run one at a time in the order they
 * were queued. Each request gets a State, kept in a concurrent map keyed by URL and file URI,
 * which the UI reads through getState. The worker writes the volatile State fields while other
 * threads read them. A download streams into a ".part" file that is then renamed to the target,
 * optionally unpacked, and optionally announced by a notification.
 */
package com.miberen.mapapp.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import app.coords.LogUtil
import com.miberen.mapapp.HostSettings
import com.miberen.mapapp.R
import com.miberen.mapapp.SingletonHolder
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

/**
 * Downloads files ([ARequest]) one after another on a thread of its own; [getState] tells how a
 * download fares.
 */
class Downloader private constructor(ctx: Context) {

    private val appContext = ctx.applicationContext
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Entries are never removed, so a finished State stays readable; queuing the same URL and file
     * again replaces it.
     */
    private val states = ConcurrentHashMap<String, State>()

    /** Whether a request was taken, or why not. */
    class Result(val isSuccess: Boolean, val errorMessage: String?)

    /** How a download fares: [bytes] of [total] (-1 if unknown) loaded; [error] once it failed. */
    class State {
        @Volatile var bytes = 0L
        @Volatile var total = -1L
        @Volatile var isFinished = false
        @Volatile var error: String? = null
    }

    /** Queues [req]; refused when its file exists and may not be overwritten. */
    fun enqueue(ctx: Context, req: ARequest): Result {
        // A URI without a path is refused before anything is queued.
        val file = req.fileUri.path?.let { File(it) }
            ?: return Result(false, ctx.getString(R.string.download_no_file, req.fileUri.toString()))
        if (file.exists() && !req.overwrite) {
            return Result(false, ctx.getString(R.string.download_file_exists, file.name))
        }
        val state = State()
        // Stored before the task is queued, so getState returns a State for every accepted
        // request.
        states[key(req)] = state
        executor.execute { download(req, file, state) }
        return Result(true, null)
    }

    /** The state of [req], null if it was not queued. */
    fun getState(req: ARequest): State? = states[key(req)]

    /**
     * Requests with the same URL and file share one key, and so one State and one notification id.
     */
    private fun key(req: ARequest) = req.url + " " + req.fileUri

    private fun download(req: ARequest, file: File, state: State) {
        try {
            val conn = URL(HostSettings.resolve(req.url)).openConnection() as HttpURLConnection
            try {
                // Any status other than 200, such as 206 or 404, fails the download with the
                // status in its message.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode} for ${req.url}")
                // Set to -1 when the server sends no length, which the dialog shows as an
                // indeterminate bar.
                state.total = conn.contentLengthLong
                file.parentFile?.mkdirs()
                // written to a temporary file first, so a broken download leaves no file behind
                val tmp = File(file.path + ".part")
                conn.inputStream.use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            // Only the worker thread writes bytes, so the += on the volatile field
                            // loses no counts.
                            state.bytes += n
                        }
                    }
                }
                // renameTo returns false rather than throwing, so the failure becomes an
                // IOException here, and the .part file remains.
                if (!tmp.renameTo(file)) throw IOException("can't write $file")
            } finally {
                conn.disconnect()
            }
            // Runs inside the try, so a broken zip (ZipException is an IOException) is reported as
            // the download's error.
            if (req.unzip) unzip(file)
        } catch (e: IOException) {
            LogUtil.logException(e)
            // Set before isFinished, so a reader that sees isFinished also sees the error.
            state.error = e.message ?: e.toString()
        }
        // Written last: a poller that reads true sees final values for total, bytes and error.
        state.isFinished = true
        if (req.showNotification) notifyFinished(req, state)
    }

    /** Unpacks the zip [file] into its folder. */
    private fun unzip(file: File) {
        // The canonical form resolves ".." and links, so the prefix check below compares real
        // paths.
        val dir = file.parentFile!!.canonicalFile
        ZipInputStream(file.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = File(dir, entry.name).canonicalFile
                // entries that would land outside the folder are left out
                if (!out.path.startsWith(dir.path + File.separator)) continue
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }

    private fun notifyFinished(req: ARequest, state: State) {
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from API 26; creating a channel with an existing id again keeps the same
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, appContext.getString(R.string.downloads), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val text = state.error ?: appContext.getString(R.string.download_finished)
        // The key's hashCode gives one notification per URL and file, so a repeated download
        // replaces its earlier notification.
        nm.notify(key(req).hashCode(), NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notif)
            .setContentTitle(req.name)
            .setContentText(text)
            .setAutoCancel(true)
            .build())
    }

    companion object : SingletonHolder<Downloader, Context>(::Downloader) {
        private const val CHANNEL_ID = "downloads"
    }
}
