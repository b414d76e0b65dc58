package com.miberen.mapapp

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ZoomControls
import androidx.core.view.doOnLayout
import androidx.fragment.app.Fragment
import com.miberen.mapapp.layers.CrosshairLayer
import com.miberen.mapapp.layers.LabelLayer
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.layers.ScaleBarLayer
import com.miberen.mapapp.layers.TrackLayer
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.Track
import geo.AltitudePoint
import java.io.File

/**
 * A small map that shows a place: the base map of the map screen, centred on the place, optionally
 * with a cross in the centre and a scale bar, markers, tracks and routes, and zoom controls; a
 * single tap, the zoom level and the set-up map go to the [Listener].
 */
open class TileMapPreviewFragment : Fragment() {

    /** Told of single taps on the map, of its zoom level and when it is set up. */
    interface Listener {
        fun onSingleTapConfirmed(e: MotionEvent): Boolean = false

        /** The map shows zoom level [newZoomLevel]. */
        fun onZoomLevelChanged(newZoomLevel: Int) {}

        /** The map is set up with what it shows. */
        fun onPreviewReady() {}
    }

    /** Told when a photo shown with a map is tapped. */
    interface PhotoListener {
        fun onPhotoClicked(imgView: ImageView, contentUri: Uri?, thumbnailFile: File?)
    }

    /**
     * What the preview shows: the base map [layer] at ([lat], [lon]) and [zoom]; [interactive]:
     * touches pan and zoom the map, else they only make taps.
     */
    class TileConfig(
        val layer: TiledMapLayer, val lat: Double, val lon: Double, val zoom: Int,
        showCenter: Boolean = false, showScale: Boolean = false, interactive: Boolean = false
    ) {
        var showCenter = showCenter
            private set
        var showScale = showScale
            private set
        var interactive = interactive
            private set

        fun setInteractive(interactive: Boolean) {
            this.interactive = interactive
        }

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

    /** The tracks and routes shown. */
    private val paths = ArrayList<MapLayer>()

    /** The box the map is fitted to once it has its size; null: the configured zoom and centre. */
    private var fitBox: BBox84? = null
    private var zoomControls: ZoomControls? = null
    private var controlsVisible = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val mv = ScreenTileMapView2(ctx, null)
        val taps = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapConfirmed(e: MotionEvent) = listener?.onSingleTapConfirmed(e) ?: false
        })
        // unless interactive, the preview stays on its place: touches only make taps
        mv.setOnTouchListener { _, e ->
            val tapped = taps.onTouchEvent(e)
            if (config?.interactive == true) false else tapped
        }
        mv.viewCallback = object : ScreenTileMapView2.ViewCallback {
            override fun onRotation(angle: Float) {}

            override fun onScrollBegin(x: Float, y: Float) {}

            override fun onZoomChanged(zoom: Int) {
                listener?.onZoomLevelChanged(zoom)
            }
        }
        mapView = mv
        val root = FrameLayout(ctx)
        root.addView(mv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val zc = ZoomControls(ctx)
        zc.setOnZoomInClickListener { mv.setZoomLevel(mv.zoomLevel + 1) }
        zc.setOnZoomOutClickListener { mv.setZoomLevel(mv.zoomLevel - 1) }
        zc.visibility = if (controlsVisible) View.VISIBLE else View.GONE
        zoomControls = zc
        root.addView(zc, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyConfig()
    }

    override fun onDestroyView() {
        mapView = null
        zoomControls = null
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

    /** Shows the map of [cfg]; null: no map. */
    @Suppress("UNUSED_PARAMETER")
    fun initMap(ctx: Context, cfg: TileConfig? = null) {
        config = cfg
        applyConfig()
    }

    /** Shows or hides the zoom controls (hidden at first). */
    fun setControlsVisible(visible: Boolean) {
        controlsVisible = visible
        zoomControls?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Fits the map to [bbox]. */
    fun zoomToBBox(bbox: BBox84) {
        fitBox = bbox
        applyConfig()
    }

    /** Draws [track] on the map; [zoomToFit]: the map is fitted to it. */
    fun showTrack(track: Track, zoomToFit: Boolean) {
        val ctx = requireContext()
        track.segments.forEach { paths.add(TrackLayer(ctx).apply { setPoints(it.points) }) }
        if (zoomToFit) fitBox = track.bounds
        applyConfig()
    }

    /** Draws the stored route [id] on the map; [zoomToFit]: the map is fitted to it. */
    fun showRoute(id: Long, zoomToFit: Boolean) {
        val layer = RouteLayer.create(requireContext())
        val bbox = layer.loadRoutes(longArrayOf(id)) ?: return
        paths.add(layer)
        if (zoomToFit) fitBox = bbox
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

    /** The map view, while the fragment has its view. */
    fun mapView(): ScreenTileMapView2? = mapView

    /**
     * Sets up the map view (once it exists) with the configuration, the markers, tracks and routes;
     * once it has its size it is fitted to [fitBox] and the listener is told.
     */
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
        }
        // tracks and routes on no configured map are shown on the base map of the map screen
        if (mv.layer == null && paths.isNotEmpty()) {
            val layers = LayerManager.getInstance(ctx)
            mv.layer = layers.getTiledMapLayer(ctx, layers.getBaseLayerId())
        }
        overlays.addAll(paths)
        if (markers.isNotEmpty()) {
            val labels = LabelLayer(ctx)
            markers.forEach { labels.addMarker(it.latitude, it.longitude) }
            overlays.add(labels)
        }
        overlays.forEach { mv.addOverlay(it) }
        mv.invalidateMap()
        mv.doOnLayout {
            fitBox?.let { box ->
                mv.setZoomLevel(mv.getZoomLevelForBBox(box))
                mv.setMapCenter(box.getCenter())
            }
            listener?.onZoomLevelChanged(mv.zoomLevel)
            listener?.onPreviewReady()
        }
    }
}
