/*
 * Runs a title-only action mode for a picked search result: it offers no menu items and handles no
 * clicks, and its only work is clearing the POI overlay when the mode ends.
 */
package actionmode

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity

/**
 * Shows a picked search result on the map (the POI overlay); ending the mode removes it.
 */
class PoiActionMode(private val activity: TileMapActivity) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.setTitle(R.string.searchResult)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

    override fun onDestroyActionMode(mode: ActionMode) {
        activity.getOverlayManager()?.removeOverlay(OverlayManager.OVERLAY_POI)
        // Redraws the map so the removed overlay no longer shows.
        activity.mapView.invalidateMap()
    }
}
