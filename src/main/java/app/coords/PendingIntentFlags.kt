package app.coords

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Helpers for calls whose form depends on the API level: pending intent flags, receiver
 * registration and vibration, and a check that an activity can still be used.
 */
object PendingIntentFlags {

    /** Length of the vibration of [vibrate], in ms. */
    private const val VIBRATE_MS = 100L

    /** [flags] plus [PendingIntent.FLAG_IMMUTABLE] from API 23 on, where that flag exists. */
    fun withImmutable(flags: Int): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags or PendingIntent.FLAG_IMMUTABLE else flags

    /**
     * Registers [receiver] for [filter]. From API 33 on it is registered as [exported] to other
     * apps or not, as API 33 requires; before, the registration takes no such flag.
     */
    fun registerReceiverCompat(ctx: Context, receiver: BroadcastReceiver, filter: IntentFilter, exported: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val flag = if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
            ctx.registerReceiver(receiver, filter, flag)
        } else {
            ctx.registerReceiver(receiver, filter)
        }
    }

    /** Whether [activity] is there and neither finishing nor destroyed. */
    fun isUsable(activity: Activity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    /** The default vibrator, from the [VibratorManager] on API 31 and later. */
    fun getVibrator(ctx: Context): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

    /** Vibrates once, briefly. */
    fun vibrate(vibrator: Vibrator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(VIBRATE_MS)
        }
    }
}
