/*
 * Sends the app's log messages to android.util.Log at info, warning, error and debug level, using
 * one default tag. It also keeps a log file reference, which clearLogFile deletes and resets.
 */
package app.coords

import android.content.Context
import android.util.Log
import java.io.File
import java.text.DateFormat

/**
 * Logging utils.
 *
 */
object LogUtil {
    var logFile: File? = null
        private set

    private val dateFormat by lazy { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG) }

    fun init(ctx: Context) {
    }

    fun clearLogFile() {
        if (logFile != null && logFile!!.exists()) {
            logFile!!.delete()
            logFile = null
        }
    }

    fun warn(warnMsg: String) {
        Log.w("com.miberen.mapapp", warnMsg)
    }

    fun log(logMsg: String?, logTag: String = "com.miberen.mapapp") {
        // A null message is logged as the literal text "null".
        Log.i(logTag, logMsg ?: "null")
    }

    @JvmStatic
    fun logException(t: Throwable) {
        logExceptionTagged(t)
    }

    @JvmStatic
    fun logExceptionTagged(t: Throwable, logTag: String = "com.miberen.mapapp") {
        // The throwable's toString() becomes the message, and passing t appends its stack trace.
        Log.e(logTag, t.toString(), t)
    }

    @JvmStatic
    fun debug(message: String?) {
        Log.d("com.miberen.mapapp", message ?: "null")
    }
}
