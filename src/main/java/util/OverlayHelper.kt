package util

import android.app.Activity
import android.view.View

/**
 * Shows views over the map of an activity and takes them away again.
 */
object OverlayHelper {

    /** Shows [view] (already in the activity's layout) over the other views. */
    fun attach(activity: Activity, view: View) {
        view.visibility = View.VISIBLE
        view.bringToFront()
    }

    /** Hides [view] again. */
    fun release(activity: Activity, view: View) {
        view.visibility = View.GONE
    }
}
