package app.coords

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat

/**
 * Keeps the CPU running for a long task: takes a partial wake lock when made and holds it until
 * [release] (or at most [MAX_HOLD_MS]). Tells [callback] when the lock cannot keep the task alive.
 * Needs the WAKE_LOCK permission.
 */
class WakeLockHolder(context: Context, private val callback: WakeLockCallback) {

    /**
     * Told on the main thread how the lock fares.
     */
    interface WakeLockCallback {
        /** The lock could not be taken, so the device may sleep during the task. */
        fun onCancelled()

        /** The device left idle (Doze) mode: the lock holds again. */
        fun onReset()

        /** The device went idle (Doze) mode, where wake locks are ignored. */
        fun onStopped()
    }

    private companion object {
        const val TAG = "mapapp:WakeLockHolder"

        /** A safety limit, in case [release] is never called. */
        const val MAX_HOLD_MS = 12 * 60 * 60 * 1000L
    }

    private val appContext = context.applicationContext

    private val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager?

    private val wakeLock: PowerManager.WakeLock? = try {
        powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)?.apply {
            setReferenceCounted(false)
            acquire(MAX_HOLD_MS)
        }
    } catch (e: SecurityException) {
        LogUtil.logException(e)
        null
    }

    private val idleReceiver: BroadcastReceiver? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null) {
            object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    if (powerManager.isDeviceIdleMode) callback.onStopped() else callback.onReset()
                }
            }
        } else null

    private var listening = false

    init {
        if (wakeLock == null) {
            // Posted, so the callback runs after its owner is fully constructed.
            Handler(Looper.getMainLooper()).post { callback.onCancelled() }
        } else if (idleReceiver != null) {
            ContextCompat.registerReceiver(
                appContext, idleReceiver, IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            listening = true
        }
    }

    /**
     * Releases the lock and stops listening; later calls do nothing.
     */
    @Synchronized
    fun release() {
        if (wakeLock?.isHeld == true) wakeLock.release()
        if (listening) {
            appContext.unregisterReceiver(idleReceiver)
            listening = false
        }
    }
}
