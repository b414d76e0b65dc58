/*
 * Runs an action mode that frames an area with the second crosshair overlay and, on Download,
 * turns the frame into a download job for the base layer. Creating the mode copies rect into the
 * frame when both exist. The click reads the frame's box and the zoom on the main thread, builds
 * the job on the IO dispatcher, then starts the progress screen. Ending the mode removes the
 * overlay.
 */
package actionmode

import android.content.Intent
import android.graphics.RectF
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.miberen.mapapp.BulkDownloadProgressFragmentActivity
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.layers.CrosshairOverlay
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.BBox84
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Picks an area of the map in a frame ([rect], or the middle of the map) and downloads the base
 * map there, for use offline.
 */
class TrimBboxActionMode(private val activity: TileMapActivity, private val rect: RectF?) : ActionMode.Callback {

    /**
     * Looked up on each use rather than kept, so it is null once the overlay is removed or if it
     * is not a CrosshairOverlay.
     */
    private val overlay: CrosshairOverlay?
        get() = activity.getOverlayManager()?.getOverlay(OverlayManager.OVERLAY_CROSSHAIR2) as? CrosshairOverlay

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        overlay?.let { ov -> rect?.let { ov.frame.set(it) } }
        mode.setTitle(R.string.downloadArea)
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId != 1) return false
        val mapView = activity.mapView
        // Without the overlay there is no area, yet the click is still consumed and the mode stays
        // open.
        val bbox = overlay?.getBoundingBox(mapView, BBox84()) ?: return true
        // Caps the download's top level below: with a layer maximum of 18, map zoom 15 gives 15
        // and map zoom 19 gives 17.
        val zoom = mapView.zoomLevel
        val ctx = activity.applicationContext
        activity.lifecycleScope.launch {
            val area = withContext(Dispatchers.IO) {
                val lm = LayerManager.getInstance(ctx)
                val layerId = lm.getBaseLayerId()
                val info = lm.getLayerInfo(layerId)
                val layer = lm.getTiledMapLayer(ctx, layerId)
                if (info == null || layer == null) return@withContext null
                // Up to the map's zoom, at most one below the layer's maximum (as TileCacheDownloadDialog).
                val maxZoom = (info.maxZoom - 1).coerceAtMost(zoom)
                val scale = PreferenceManager.getDefaultSharedPreferences(ctx).getFloat("map.scale", 1f)
                BulkDownloadManager.CachedMapInfo(layerId, layer.javaClass.name, bbox, layer.minZoomLevel, maxZoom, scale)
            }
            // the progress screen names and stores the area, then downloads it
            if (area != null) {
                activity.startActivity(
                    Intent(activity, BulkDownloadProgressFragmentActivity::class.java).putExtra("toStart_blDlInfo", area)
                )
            }
        }
        // Finishes without waiting for the coroutine, which runs in the activity's lifecycle scope
        // and is cancelled if the activity is destroyed first.
        mode.finish()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        activity.getOverlayManager()?.removeOverlay(OverlayManager.OVERLAY_CROSSHAIR2)
        activity.mapView.invalidateMap()
    }
}
