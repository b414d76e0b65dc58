package util

import android.app.Activity

object ActivityUtils {

    /** Whether [activity] exists and is neither finishing nor destroyed. */
    fun isActivityAlive(activity: Activity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed
}
