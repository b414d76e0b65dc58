/*
 * Lists waypoints and returns the chosen ones to the caller as ids under "wps_ids", put on the
 * launching intent.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.model.WayPoint

class WaypointListFragmentActivity: BaseActivity() {

    override fun createWaypointListContent(): WaypointListContent {
        return WaypointListContent()
    }

    fun returnWaypoint(wp: WayPoint) {
        returnWaypoints(arrayListOf(wp))
    }

    fun returnWaypoints(wps: ArrayList<WayPoint>) {
        // An empty list sets no result and leaves the screen open.
        if (wps.isNotEmpty()) {
            // Reuses the launching intent, so its other extras go back too.
            val intent = intent
            intent.putExtra("wps_ids", MapItem.getIds(wps))
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
