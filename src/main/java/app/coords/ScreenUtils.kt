/*
 * Helpers for screen bounds, screen size class, orientation locking and keyboard hiding. Two
 * values are cached in fields of this singleton: the smaller screen dimension and a scale derived
 * from it. Window size comes from Display.getSize before API 30 and from
 * WindowManager.currentWindowMetrics from API 30 on. getDpScale calls getMinScreenSize, and both
 * keep their first nonzero result for as long as the object lives.
 */
package app.coords

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.miberen.mapapp.DimenIds
import kotlin.math.min

/**
 * Helper methods related to screen handling.
 * 
 */
object ScreenUtils {

    // Screen size in pixel of current display; indicates the minimum of the
    // width and height
    private var minScreenSize = 0

    /**
     * Returns the bounds of the current screen.
     *
     * @param ctx A `Context` instance.
     */
    fun getScreenRect(ctx: Context): Rect {
        val viewRect: Rect
        // The older path yields only a size, so the Rect is built with its origin at 0,0; the
        // newer path returns the window bounds as reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)

            viewRect = Rect()
            viewRect.right = size.x
            viewRect.bottom = size.y
        } else {
            //api level 30
            val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics = wm.currentWindowMetrics
            viewRect = metrics.bounds
        }

        return viewRect
    }

    /**
     * Masks screenLayout to its size bits and returns the matching Configuration constant, or -1
     * for undefined or any other value.
     */
    fun getScreenSizeClass(ctx: Context): Int {
        val screenSize = ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return when (screenSize) {
            Configuration.SCREENLAYOUT_SIZE_LARGE -> Configuration.SCREENLAYOUT_SIZE_LARGE
            Configuration.SCREENLAYOUT_SIZE_NORMAL -> Configuration.SCREENLAYOUT_SIZE_NORMAL
            Configuration.SCREENLAYOUT_SIZE_SMALL -> Configuration.SCREENLAYOUT_SIZE_SMALL
            Configuration.SCREENLAYOUT_SIZE_XLARGE -> Configuration.SCREENLAYOUT_SIZE_XLARGE
            else -> -1
        }
    }

    fun getMinScreenSize(ctx: Context): Int {
        // Zero means not yet computed, so a result of zero would be computed again on the next
        // call.
        if (minScreenSize == 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val display = wm.defaultDisplay
                val size = Point()
                display.getSize(size)

                // The smaller side is the same in both orientations, e.g. 1080×2400 and 2400×1080
                // both give 1080.
                minScreenSize = min(size.x, size.y)
            } else {
                //api level 30
                val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val metrics = wm.currentWindowMetrics
                val viewRect = metrics.bounds
                minScreenSize = min(viewRect.width(), viewRect.height())
            }
        }
        return minScreenSize
    }

    private var dpScaleCache = 0f

    fun getDpScale(ctx: Context): Float {
        // Caches the ratio of the smaller screen side to a dimension resource in pixels, e.g. 1080
        // px against 540 px gives 2.0.
        if (dpScaleCache == 0f) {
            val dimension = ctx.resources.getDimension(DimenIds.reference_screen_size)
            // ratio of the minimum screen size to the reference dimension
            dpScaleCache = getMinScreenSize(ctx) / dimension
        }
        return dpScaleCache
    }

    fun hideKeyboard(ctx: Context, view: View?) {
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With a null view nothing is hidden, since the window token comes from the view.
        view?.let {
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Lock or unlock the screen orientation.
     *
     * @param activity the current Activity instance.
     * @param lock     whether to lock or not.
     */
    fun setOrientationLocked(activity: Activity?, lock: Boolean) {
        // A null activity is ignored.
        activity ?: return

        if (lock) {
            applyOrientation(activity)
        } else {
            unlockOrientation(activity)
        }
    }

    /**
     * Needed because Configuration.ORIENTATION_SQUARE is deprecated.
     */
    @Suppress("DEPRECATION")
    private fun applyOrientation(activity: Activity) {
        // An orientation the activity has already fixed is reapplied as is. Unspecified, behind
        // and user are replaced by the fixed orientation that matches the current configuration,
        // so the screen stays as it is now.
        val orientationToUse = if (activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED &&
            activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_BEHIND &&
            activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
            activity.requestedOrientation
        } else {
            when (activity.resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }

                Configuration.ORIENTATION_PORTRAIT -> {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }

                // Square maps to unspecified, so locking leaves the orientation free. Any other
                // configuration value returns without changing anything.
                Configuration.ORIENTATION_SQUARE -> {
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }

                else -> return
            }
        }

        activity.requestedOrientation = orientationToUse
    }

    private fun unlockOrientation(activity: Activity) {
        // Unlocking always sets unspecified, whatever was requested before locking.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
