package com.miberen.mapapp

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.layers.CrosshairLayer
import com.miberen.mapapp.layers.LabelLayer
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.layers.ScaleBarLayer
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.BBox84
import geo.AltitudePoint
import java.io.File

/**
 * A small map that shows a place: the base map of the map screen, centred on the place, optionally
 * with a cross in the centre and a scale bar, and markers; a single tap goes to the [Listener].
 */
open class TileMapPreviewFragment : Fragment() {

    /** Told of single taps on the map. */
    interface Listener {
        fun onSingleTapConfirmed(e: MotionEvent): Boolean
    }

    /** Told when a photo shown with a map is tapped. */
    interface PhotoListener {
        fun onPhotoClicked(imgView: ImageView, contentUri: Uri?, thumbnailFile: File?)
    }

    /** What the preview shows: the base map [layer] at ([lat], [lon]) and [zoom]. */
    class TileConfig(val layer: TiledMapLayer, val lat: Double, val lon: Double, val zoom: Int) {
        var showCenter = false
            private set
        var showScale = false
            private set

        /** Whether the coordinate grid of the map screen (preference "list_gridoverlay_type") is drawn. */
        var useMapGridLayer = false

        /** Whether the places of [showWayPoint] are marked. */
        var useMarkerLayer = true

        fun setShowCenter(show: Boolean) {
            showCenter = show
        }

        fun setShowScale(show: Boolean) {
            showScale = show
        }
    }

    private var mapView: ScreenTileMapView2? = null
    private var config: TileConfig? = null
    private var listener: Listener? = null
    private val markers = ArrayList<AltitudePoint>()
    private val overlays = ArrayList<MapLayer>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val mv = ScreenTileMapView2(ctx, null)
        val taps = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapConfirmed(e: MotionEvent) = listener?.onSingleTapConfirmed(e) ?: false
        })
        // the preview stays on its place: touches only make taps
        mv.setOnTouchListener { _, e -> taps.onTouchEvent(e) }
        mapView = mv
        val root = FrameLayout(ctx)
        root.addView(mv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyConfig()
    }

    override fun onDestroyView() {
        mapView = null
        super.onDestroyView()
    }

    /**
     * The configuration for a preview of the map screen's base map at ([lat], [lon]) and [zoom];
     * null when no base map can be made.
     */
    fun createTileConfig(ctx: Context, lat: Double, lon: Double, zoom: Int): TileConfig? {
        val layers = LayerManager.getInstance(ctx)
        val layer = layers.getTiledMapLayer(ctx, layers.getBaseLayerId()) ?: return null
        return TileConfig(layer, lat, lon, zoom)
    }

    /** Shows the map of [cfg]. */
    @Suppress("UNUSED_PARAMETER")
    fun initMap(ctx: Context, cfg: TileConfig) {
        config = cfg
        applyConfig()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** Marks the place of [point] on the map. */
    fun showWayPoint(point: AltitudePoint) {
        markers.add(point)
        applyConfig()
    }

    /** Shows all of [bbox] (once the map has its size). */
    fun zoomToBBox(bbox: BBox84) {
        mapView?.doOnLayout {
            val mv = it as ScreenTileMapView2
            mv.setZoomLevel(mv.getZoomLevelForBBox(bbox))
            mv.setMapCenter(bbox.getCenter())
            mv.invalidateMap()
        }
    }

    /** The map view, while the fragment has its view. */
    fun mapView(): ScreenTileMapView2? = mapView

    /** Sets up the map view (once it exists) with the configuration and the markers. */
    private fun applyConfig() {
        val mv = mapView ?: return
        val ctx = mv.context
        overlays.forEach { mv.removeOverlay(it) }
        overlays.clear()
        config?.let { cfg ->
            mv.layer = cfg.layer
            mv.setZoomLevel(cfg.zoom)
            mv.setMapCenter(cfg.lat, cfg.lon)
            if (cfg.showCenter) {
                val d = ctx.resources.displayMetrics.density
                overlays.add(CrosshairLayer(ctx, null, d, Color.BLACK, 3 * d, Color.WHITE, false, 0, 12 * d, Paint.Align.CENTER, false))
            }
            if (cfg.showScale) {
                val d = ctx.resources.displayMetrics.density
                overlays.add(ScaleBarLayer(ctx, (80 * d).toInt(), 8 * d, 8 * d, 2 * d, 0))
            }
            if (cfg.useMapGridLayer) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
                overlays.add(GridOverlay(ctx, PrefsHelper.getGridType(prefs.getString("list_gridoverlay_type", "latlon"))))
            }
        }
        if (markers.isNotEmpty() && config?.useMarkerLayer != false) {
            val labels = LabelLayer(ctx)
            markers.forEach { labels.addMarker(it.latitude, it.longitude) }
            overlays.add(labels)
        }
        overlays.forEach { mv.addOverlay(it) }
        mv.invalidateMap()
    }
}
