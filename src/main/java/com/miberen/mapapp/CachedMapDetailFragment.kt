/*
 * Shows one cached layer's details. onCreateView looks the layer up by the "_id" argument through
 * BulkDownloadManager, builds a map layer for it with CachedMapLayerFactory, hands a
 * non-interactive preview config to the child TileMapPreviewFragment, then fills the info and
 * zoom-range texts. If the layer cannot be built, an error panel appears instead, and its button
 * deletes the cached map through a LongRunningTaskRunner. That runner is created in onResume and
 * unbound in onPause, so a deletion can only start while the fragment is resumed. As the preview's
 * listener, the fragment warns whenever the preview's zoom leaves the cached range.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.coords.CoordFormat
import app.coords.VisibilityHelper
import app.routes.RouteRepository
import app.routes.TrackManager
import com.miberen.mapapp.lrt.DeleteBulkdownloadTask
import com.miberen.mapapp.lrt.LongRunningTaskRunner
import com.miberen.mapapp.manager.BulkDownloadManager

/**
 * Fragment to see some info about a cached layer (a bulk-download), shown with the internal map preview fragment.
 *
 * The ID of the cached layer is taken from the argument bundle ("_id"). Depending on how the layer was cached, the
 * bounding box, the track or the route is shown in the preview.
 *
 * This must be added to a sub-class of [AppCompatActivity], because the layer description is set as subtitle of its
 * action bar.
 */
class CachedMapDetailFragment : Fragment(), TileMapPreviewFragment.Listener, LongRunningTaskRunner.LongRunningTaskListener {

    private lateinit var mapPreviewFragment: TileMapPreviewFragment
    private lateinit var warningText: TextView
    private lateinit var errorContainer: View
    private lateinit var errorText: TextView
    private lateinit var resolveErrorButton: Button
    /**
     * Set only after the "_id" lookup succeeds; while it is null, zoom changes and the delete
     * button do nothing.
     */
    private var cachedMapInfo: BulkDownloadManager.CachedMapInfo? = null
    /**
     * Replaced on every onResume, and null before the first one.
     */
    private var deleteTaskRunner: LongRunningTaskRunner? = null

    private fun onDeleteButtonClick(view: View) {
        cachedMapInfo?.let {
            deleteCachedMap(it)
        }
    }

    private fun showError(message: String) {
        errorText.text = message
        errorContainer.visibility = View.VISIBLE
    }

    /**
     * Both bounds are inclusive. With levels 10 to 14 cached, zoom 15 or zoom 9 shows the warning,
     * and zoom 12 hides it.
     */
    override fun onZoomLevelChanged(newZoomLevel: Int) {
        cachedMapInfo?.let { blkDlInfo ->
            val ctx = requireContext()

            if (newZoomLevel > blkDlInfo.maxZoom || newZoomLevel < blkDlInfo.minZoom) {
                warningText.text = "${getString(R.string.zoom_level_not_cached)} !"
                VisibilityHelper.show(ctx, warningText)
            } else {
                VisibilityHelper.hide(ctx, warningText)
            }
        }
    }

    override fun onPreviewReady() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.cached_map_detail, container, false)
        // The preview is a child fragment declared in the inflated layout, so it can be looked up
        // right after inflation.
        mapPreviewFragment = childFragmentManager.findFragmentById(R.id.map_preview_fragment) as TileMapPreviewFragment
        mapPreviewFragment.setControlsVisible(false)
        mapPreviewFragment.setListener(this)

        val ctx = requireContext()

        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val disp = wm.defaultDisplay
        val disp_size = Point()
        disp.getSize(disp_size)
        // The shorter screen side serves as both the width and the height of the preview area, so
        // the computed zoom fits the box in either orientation; a 1080x1920 screen gives 1080 for
        // both.
        val min_disp_size = Math.min(disp_size.x, disp_size.y)

        val addInfoText = v.findViewById<TextView>(R.id.tv_add_info)
        val zoomLevelCache = v.findViewById<TextView>(R.id.tv_zoom_levels)

        warningText = v.findViewById(R.id.tv_warning)

        errorContainer = v.findViewById(R.id.error_container)
        errorText = v.findViewById(R.id.tv_error)
        resolveErrorButton = v.findViewById(R.id.bt_resolve_error)

        resolveErrorButton.setOnClickListener {
            onDeleteButtonClick (it)
        }

        val args = arguments
        // without any argument, we have nothing to see here...
        if (args == null || !args.containsKey("_id")) {
            // Even with nothing to show, the preview map is still initialized, and the view is
            // returned without a layer.
            mapPreviewFragment.initMap(requireActivity())
            return v
        }

        val blkDlMgr = BulkDownloadManager.getInstance(ctx)

        val blkDlInfo = blkDlMgr.getCachedMapInfo(args.getLong("_id"))
        // An id with no cached-map record yields no view at all.
        if (blkDlInfo == null) {
            return null
        }
        cachedMapInfo = blkDlInfo

        val layer = CachedMapLayerFactory.create(ctx, blkDlInfo)
        if (layer == null) {
            // When no layer can be built from the record, the error button is relabelled as
            // delete, so its click removes the unusable cache.
            resolveErrorButton.setText(R.string.delete)
            val errText = buildString {
                append(getString(R.string.error_title))
                append("\n")
                append(getString(R.string.error_create_layer_hint))
            }
            showError(errText)
            mapPreviewFragment.initMap(requireActivity())
        } else {
            // The bbox is read for every cache type here, because it gives both the preview's
            // center and its zoom.
            val center_p = blkDlInfo.bbox!!.getCenter()

            // The calculation receives both the cache's maximum zoom and the layer's own maximum
            // zoom level.
            val preview_zl = CoordFormat.TrackDistance.calculateZoom(
                bbox = blkDlInfo.bbox!!,
                dotsView_w = min_disp_size,
                dotsView_h = min_disp_size,
                tileSize = blkDlInfo.tileSize,
                maxZL = blkDlInfo.maxZoom,
                maxSrcZL = layer.maxZoomLevel
            )

            val previewConfig = TileMapPreviewFragment.TileConfig(
                layer,
                center_p.latitude,
                center_p.longitude,
                preview_zl,
                true,
                true,
                true
            )
            previewConfig.setInteractive(false)


            mapPreviewFragment.initMap(ctx, previewConfig)

            val infoText = StringBuilder()
            val note = blkDlInfo.name
            if (note != null) {
                infoText.append(note)
            }

            // show what the cache was created for: a bounding box, a track or a route
            if ("bbox" == blkDlInfo.type) {
                // For a bounding-box cache, the preview is zoomed to that box after initMap.
                mapPreviewFragment.zoomToBBox(blkDlInfo.bbox!!)
            } else if ("track_min" == blkDlInfo.type) {
                // The track may have been deleted since caching; then only the label is shown.
                val track = TrackManager.getInstance(ctx).getTrack(blkDlInfo.itemId)
                if (track != null) mapPreviewFragment.showTrack(track, false)
                infoText.append("\n")
                infoText.append(getString(R.string.track))
                if (track?.info != null) {
                    infoText.append(" ")
                    infoText.append(track?.info?.name ?: "")
                }
            } else if ("route_min" == blkDlInfo.type) {
                mapPreviewFragment.showRoute(blkDlInfo.itemId, true)
                // Same for routes: for a deleted route only the label is shown.
                val routeInfo = RouteRepository.getInstance(ctx).getRouteInfo(blkDlInfo.itemId)
                infoText.append("\n")
                infoText.append(getString(R.string.route))
                infoText.append(" ")
                infoText.append(routeInfo?.name ?: "")
            }

            addInfoText.text = infoText.toString()

            // The builder is reused for the zoom-range line: the label, then for example "10 -
            // 14".
            infoText.setLength(0)
            infoText.append(getString(R.string.zoom_levels))
            infoText.append(" ")
            infoText.append(blkDlInfo.minZoom)
            infoText.append(" - ")
            infoText.append(blkDlInfo.maxZoom)
            zoomLevelCache.text = infoText.toString()

            (activity as AppCompatActivity).supportActionBar?.subtitle = layer.name
        }

        return v
    }

    override fun onPause() {
        super.onPause()
        // Unbinding here pairs with the fresh runner built in the next onResume.
        deleteTaskRunner?.unbind()
    }

    override fun onResume() {
        super.onResume()

        val ctx = requireActivity()
        deleteTaskRunner = LongRunningTaskRunner(ctx, null, this)
    }

    private fun deleteCachedMap(blkDlInfo: BulkDownloadManager.CachedMapInfo) {
        val ctx = requireActivity()
        val lrt = DeleteBulkdownloadTask(ctx, blkDlInfo, null)
        // If onResume has not yet created a runner, no deletion starts.
        deleteTaskRunner?.startTask(ctx, parentFragmentManager, lrt, true)
    }

    companion object
}
