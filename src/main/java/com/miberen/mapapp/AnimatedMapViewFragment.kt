package com.miberen.mapapp

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import overlays.PointOverlay
import overlays.RouteOverlay

/**
 * A small map showing a stored route ([setRouteId]); a part of it can be marked
 * ([getOverlayManager]) and followed by a moving marker ([animateRoute]).
 */
class AnimatedMapViewFragment : Fragment() {

    private var mapView: ScreenTileMapView2? = null
    private var routeId = -1L
    private var routeLayer: RouteLayer? = null
    private val overlays = Overlays()
    private val handler = Handler(Looper.getMainLooper())
    private var marker: PointOverlay? = null

    /** The one marked part of the route on this map. */
    inner class Overlays {
        private var current: RouteOverlay? = null

        /** Shows [overlay] instead of the part marked before. */
        fun setOverlay(overlay: RouteOverlay) {
            val mv = mapView ?: return
            current?.let { mv.removeOverlay(it) }
            current = overlay
            mv.addOverlay(overlay)
            mv.invalidateMap()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val mv = ScreenTileMapView2(ctx, null)
        val layers = LayerManager.getInstance(ctx)
        mv.layer = layers.getTiledMapLayer(ctx, layers.getBaseLayerId())
        mapView = mv
        showRoute()
        return mv
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        mapView = null
        routeLayer = null
        super.onDestroyView()
    }

    /** Shows the stored route [id], the map fitted to it. */
    fun setRouteId(id: Long) {
        routeId = id
        showRoute()
    }

    fun getOverlayManager(): Overlays = overlays

    /** Moves a marker along [points], one point every 50 ms, keeping it in the map's centre. */
    fun animateRoute(points: ArrayList<AGeoPoint>) {
        val mv = mapView ?: return
        handler.removeCallbacksAndMessages(null)
        marker?.let { mv.removeOverlay(it) }
        if (points.isEmpty()) return
        val m = PointOverlay(requireContext(), -1, AGeoPoint(points[0]), 6.0).also { marker = it }
        mv.addOverlay(m)
        var i = 0
        handler.post(object : Runnable {
            override fun run() {
                val view = mapView ?: return
                m.point.set(points[i])
                view.setMapCenter(m.point)
                view.invalidateMap()
                if (++i < points.size) handler.postDelayed(this, 50)
            }
        })
    }

    private fun showRoute() {
        val mv = mapView ?: return
        if (routeId == -1L) return
        val layer = routeLayer ?: RouteLayer.create(requireContext()).also {
            routeLayer = it
            mv.addOverlay(it)
        }
        val bbox: BBox84 = layer.loadRoutes(longArrayOf(routeId)) ?: return
        mv.setZoomLevel(mv.getZoomLevelForBBox(bbox))
        mv.setMapCenter(bbox.getCenter())
        mv.invalidateMap()
    }
}
