package infosheet

import android.content.Context
import android.content.Intent
import android.location.Location
import app.coords.UnitFormatter
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.R
import com.miberen.mapapp.model.WayPoint

/**
 * Sheet for the user's current location (the tapped location marker): coordinates, accuracy,
 * altitude and speed, and saving it as a waypoint.
 */
class LocationInfoFragment : InfoSheetFragment<Location>() {

    private var location: Location? = null

    override val initialInfo: Location?
        get() = location

    /** The location to show once the sheet is added. */
    fun setPoi(location: Location) {
        this.location = location
    }

    override fun showFeatureInfo(ctx: Context, featureInfo: Location) {
        location = featureInfo
        tvTitle.setText(R.string.currentLocation)
        val lines = arrayListOf(CoordFormatter.fromDefaultPrefs(ctx).formatPoint(featureInfo))
        if (featureInfo.hasAccuracy()) {
            lines += "${ctx.getString(R.string.accuracy)}: ${UnitFormatter.formatAccuracy(featureInfo.accuracy, null).format(ctx)}"
        }
        if (featureInfo.hasAltitude()) {
            lines += "${ctx.getString(R.string.altitude)}: ${UnitFormatter.formatElevation(featureInfo.altitude, null).format(ctx)}"
        }
        if (featureInfo.hasSpeed()) {
            lines += "${ctx.getString(R.string.infosheet_speed)}: ${UnitFormatter.formatSpeed(featureInfo.speed.toDouble(), null).format(ctx)}"
        }
        tvDetails.text = lines.joinToString("\n")
        showAction(R.string.infosheet_save_waypoint) { saveAsWaypoint(featureInfo) }
        contentChanged()
    }

    /**
     * Opens the add-waypoint screen for [loc] (which names it), then closes the sheet. Nothing
     * opens when no more waypoints can be stored.
     */
    private fun saveAsWaypoint(loc: Location) {
        val a = requireActivity()
        if (!CacheDirProvider.checkStorage(a)) {
            val wp = if (loc.hasAltitude()) {
                WayPoint("", loc.latitude, loc.longitude, loc.altitude, System.currentTimeMillis())
            } else {
                WayPoint("", loc.latitude, loc.longitude, System.currentTimeMillis())
            }
            startActivity(Intent(a, AddWaypointFromMapActivity::class.java).putExtra("wp", wp))
        }
        dismissSheet()
    }
}
