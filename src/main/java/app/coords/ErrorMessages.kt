package app.coords

import android.content.ActivityNotFoundException
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Turns exceptions into message text for the user.
 */
object ErrorMessages {

    /**
     * The kind of failure, followed by the exception's own message when it has one, e.g.
     * "File not found: /sdcard/a.gpx". Exceptions of other kinds are named by their class.
     */
    fun describeException(e: Throwable): String {
        val kind = when (e) {
            is UnknownHostException -> "Unknown host"
            is SocketTimeoutException -> "Connection timed out"
            is ConnectException -> "Connection failed"
            is FileNotFoundException -> "File not found"
            is ActivityNotFoundException -> "No app found for this action"
            is SecurityException -> "Permission denied"
            else -> e.javaClass.simpleName
        }
        val msg = e.localizedMessage
        return if (msg.isNullOrBlank()) kind else "$kind: $msg"
    }
}
