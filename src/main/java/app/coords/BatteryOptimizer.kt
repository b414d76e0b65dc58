package app.coords

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.miberen.mapapp.BoolRes

/**
 * Deliver information about a system's battery optimization setup (for example in Android SDK M (api 23) and newer).
 */
object BatteryOptimizer {

    /**
     * Check if enabling the setting to ignore battery optimization is enabled (see [BoolRes.ignoreBatteryOptimization]).
     *
     * @param ctx The context to get the resources from.
     * @return True if enabling the setting for ignoring a battery optimization is enabled for the current device.
     */
    fun isIgnoreBatteryEnabled(ctx: Context): Boolean {
        // Below API 23 this is always false, whatever the resource says.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ctx.resources.getBoolean(BoolRes.ignoreBatteryOptimization) else false
    }

    /**
     *  Check if battery optimization is enabled for the current device.
     *
     * @param ctx The context to get the battery power manager from.
     * @return True if battery optimization is enabled and running.
     */
    fun isBatteryOptimized(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // isIgnoringBatteryOptimizations is true when the app is exempt, hence the negation.
            // Below API 23 there is no optimization to report.
            return !pm.isIgnoringBatteryOptimizations(ctx.packageName)
        }
        return false
    }

    /**
     * If it looks like there's support for certain battery optimization features, request to
     * turn off the battery optimizer for this app if those devices offer the ability to do so.
     *
     * @param activity The calling [Activity]
     */
    fun requestIgnoreBatteryOptimization(activity: Activity) {
        val ctx = activity.applicationContext
        // The resource flag chooses between the per-app request dialog and the general battery
        // optimization settings list.
        if (activity.resources.getBoolean(BoolRes.ignoreBatteryOptimization)) {
            try {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                // The request action needs a "package:" URI naming this app.
                intent.data = Uri.parse("package:" + ctx.packageName)
                activity.startActivity(intent)
            } catch (e: Exception) {
                LogUtil.logExceptionTagged(e)
            }

        } else {
            // The settings screen is opened only when some activity resolves the intent.
            if (canOpenBatterySettings(ctx)) {
                try {
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    LogUtil.logExceptionTagged(e)
                }

            }
        }
    }

    /**
     * If it looks like the device is able to handle battery settings, this method will return true.
     *
     * @param context The context to look for optimizer settings.
     * @return True if it looks like the current device is able to handle battery settings.
     */
    private fun canOpenBatterySettings(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            val pm = context.packageManager
            // No resolving activity, or no package manager, counts as unable.
            return pm?.resolveActivity(intent, 0) != null
        }
        return false
    }
}
