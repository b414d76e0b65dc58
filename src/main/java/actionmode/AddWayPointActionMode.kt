package actionmode

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint

/**
 * Adds a waypoint at the map centre, marked by the crosshair; the subtitle shows the centre's
 * coordinates in the default format.
 */
class AddWayPointActionMode(private val activity: TileMapActivity) : ActionMode.Callback {

    private var mode: ActionMode? = null

    /** Shows the current map centre in the subtitle (the coordinate preferences may have changed). */
    fun refresh() {
        val center = activity.mapView.getMapCenter(AGeoPoint())
        mode?.subtitle = CoordFormatter.fromDefaultPrefs(activity).formatPoint(center)
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        this.mode = mode
        activity.getOverlayManager()?.getOverlay(OverlayManager.OVERLAY_CROSSHAIR)
        mode.setTitle(R.string.addWaypoint)
        refresh()
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != 1) return false
        refresh()
        // As the info sheet's save: nothing opens when no more waypoints can be stored.
        if (CacheDirProvider.checkStorage(activity)) return true
        val center = activity.mapView.getMapCenter(AGeoPoint())
        // the add-waypoint screen names it
        val wp = WayPoint("", center.latitude, center.longitude, System.currentTimeMillis())
        activity.startActivity(Intent(activity, AddWaypointFromMapActivity::class.java).putExtra("wp", wp))
        mode.finish()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        activity.getOverlayManager()?.removeOverlay(OverlayManager.OVERLAY_CROSSHAIR)
        this.mode = null
    }
}
