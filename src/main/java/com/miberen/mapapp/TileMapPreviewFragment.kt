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
import androidx.preference.PreferenceManager
import com.miberen.mapapp.layers.CrosshairLayer
import com.miberen.mapapp.layers.LabelLayer
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.layers.ScaleBarLayer
import com.miberen.mapapp.layers.TrackLayer
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.Track
import geo.AltitudePoint
import java.io.File

/**
 * A small map that shows a place: the base map of the map screen, centred on the place, optionally
 * with a cross in the centre and a scale bar, markers, paths, tracks and routes fitted into the view,
 * and zoom controls; a single tap, the zoom level and the set-up map go to the [Listener]. The map
 * stays on its place unless it is interactive (or pinch zoom or multi-touch controls are enabled),
 * which gives the touches to the map's own gestures (pan, pinch, rotate).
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
        var pinchZoom = false
            private set
        var multiTouchControls = false
            private set
        var zoomControls = false
            private set

        /** Whether the coordinate grid of the map screen (preference "list_gridoverlay_type") is drawn. */
        var useMapGridLayer = false

        /** Whether the places of [showWayPoint] are marked. */
        var useMarkerLayer = true

        fun setInteractive(interactive: Boolean) {
            this.interactive = interactive
        }

        fun setShowCenter(show: Boolean) {
            showCenter = show
        }

        fun setShowScale(show: Boolean) {
            showScale = show
        }

        fun enablePinchZoom(enable: Boolean) {
            pinchZoom = enable
        }

        fun enableMultiTouchControls(enable: Boolean) {
            multiTouchControls = enable
        }

        /** Shows buttons that zoom in and out by one level. */
        fun showZoomControls(show: Boolean) {
            zoomControls = show
        }
    }

    private var mapView: ScreenTileMapView2? = null
    private var config: TileConfig? = null
    private var listener: Listener? = null
    private val markers = ArrayList<AltitudePoint>()
    private val overlays = ArrayList<MapLayer>()
    private var zoomButtons: ZoomControls? = null
    private var controlsVisible = false
    private var markerLayer: LabelLayer? = null

    /** The paths, tracks and routes shown. */
    private val paths = ArrayList<MapLayer>()

    /** The box the map is fitted to once it has its size; null: the configured zoom and centre. */
    private var fitBox: BBox84? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val mv = ScreenTileMapView2(ctx, null)
        val taps = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapConfirmed(e: MotionEvent) = listener?.onSingleTapConfirmed(e) ?: false
        })
        // the preview stays on its place (touches only make taps) unless it is configured to move
        mv.setOnTouchListener { _, e ->
            val moves = config?.let { it.interactive || it.pinchZoom || it.multiTouchControls } ?: false
            // a moving map keeps its gestures from a scrolling parent
            if (moves) mv.parent?.requestDisallowInterceptTouchEvent(true)
            taps.onTouchEvent(e) or (moves && mv.onTouchEvent(e))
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
        val zoom = ZoomControls(ctx).apply {
            setOnZoomInClickListener { mv.setZoomLevel(mv.zoomLevel + 1) }
            setOnZoomOutClickListener { mv.setZoomLevel(mv.zoomLevel - 1) }
            visibility = View.GONE
        }
        zoomButtons = zoom
        root.addView(zoom, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyConfig()
    }

    override fun onDestroyView() {
        mapView = null
        zoomButtons = null
        super.onDestroyView()
    }

    /**
     * The configuration for a preview of the map screen's base map at ([lat], [lon]) and [zoom]
     * (without them: the whole world, for a path to be shown); null when no base map can be made.
     */
    fun createTileConfig(ctx: Context, lat: Double = 0.0, lon: Double = 0.0, zoom: Int = 0): TileConfig? {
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

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** Marks the place of [point] on the map. */
    fun showWayPoint(point: AltitudePoint) {
        markers.add(point)
        applyConfig()
    }

    /** The path of [showPath]. */
    private var pathLayer: MapLayer? = null

    /** Draws the path through [points] (in place of the one drawn before) and fits the area [bbox] into the view. */
    fun showPath(bbox: BBox84, points: List<AGeoPoint>) {
        pathLayer?.let { paths.remove(it) }
        pathLayer = RouteLayer.create(requireContext()).apply { addRoute(ArrayList(points)) }.also { paths.add(it) }
        fitBox = bbox
        applyConfig()
    }

    /** Shows or hides the zoom controls (hidden at first). */
    fun setControlsVisible(visible: Boolean) {
        controlsVisible = visible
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

    /** Adds a marker at (a copy of) [point]; moving its location and [redraw] move it on the map. */
    fun addMarker(ctx: Context, point: AGeoPoint): LabelLayer.Marker {
        val layer = markerLayer ?: LabelLayer(ctx).also {
            markerLayer = it
            overlays.add(it)
            mapView?.addOverlay(it)
        }
        return layer.addMarker(point.latitude, point.longitude)
    }

    /** Draws the map again, e.g. after a marker moved. */
    fun redraw() {
        mapView?.invalidateMap()
    }

    /** Shows all of [bbox] (once the map has its size). */
    fun zoomToBBox(bbox: BBox84) {
        fitBox = bbox
        applyConfig()
    }

    /** The map view, while the fragment has its view. */
    fun mapView(): ScreenTileMapView2? = mapView

    /**
     * Sets up the map view (once it exists) with the configuration, the markers, paths, tracks and
     * routes; once it has its size it is fitted to [fitBox] and the listener is told.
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
            if (cfg.useMapGridLayer) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
                overlays.add(GridOverlay(ctx, PrefsHelper.getGridType(prefs.getString("list_gridoverlay_type", "latlon"))))
            }
        }
        zoomButtons?.visibility = if (controlsVisible || config?.zoomControls == true) View.VISIBLE else View.GONE
        // paths on no configured map are shown on the base map of the map screen
        if (mv.layer == null && paths.isNotEmpty()) {
            val layers = LayerManager.getInstance(ctx)
            mv.layer = layers.getTiledMapLayer(ctx, layers.getBaseLayerId())
        }
        overlays.addAll(paths)
        if (markers.isNotEmpty() && config?.useMarkerLayer != false) {
            val labels = LabelLayer(ctx)
            markers.forEach { labels.addMarker(it.latitude, it.longitude) }
            overlays.add(labels)
        }
        markerLayer?.let { overlays.add(it) }
        overlays.forEach { mv.addOverlay(it) }
        mv.invalidateMap()
        // the zoom that fits the box depends on the view's size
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
