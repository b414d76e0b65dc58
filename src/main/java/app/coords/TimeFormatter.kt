package app.coords

import android.content.Context
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dates and times for display. An instance follows the device's date and 12/24-hour settings;
 * the companion uses the default locale.
 */
class TimeFormatter(ctx: Context) {
    private val dateFormat = android.text.format.DateFormat.getDateFormat(ctx)
    private val timeFormat = android.text.format.DateFormat.getTimeFormat(ctx)

    fun formatDate(millis: Long): String = dateFormat.format(Date(millis))

    fun formatTime(millis: Long): String = timeFormat.format(Date(millis))

    companion object {
        /** The time for a moment of today, the date for any other day. */
        fun format(millis: Long): String {
            val now = Calendar.getInstance()
            val then = Calendar.getInstance().apply { timeInMillis = millis }
            val today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
            val format = if (today) DateFormat.getTimeInstance(DateFormat.SHORT) else DateFormat.getDateInstance(DateFormat.SHORT)
            return format.format(Date(millis))
        }

        fun formatDateTime(millis: Long): String =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(millis))

        /** A timestamp fit for file and track names, e.g. "20240301_123005"; now by default. */
        fun formatTimestamp(millis: Long = System.currentTimeMillis()): String =
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(millis))
    }
}
