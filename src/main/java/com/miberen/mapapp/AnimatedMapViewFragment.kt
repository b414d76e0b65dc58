package com.miberen.mapapp

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import overlays.PointOverlay
import overlays.RouteOverlay
import kotlin.math.floor
import kotlin.math.pow

/**
 * A small map that moves: around a waypoint it slowly zooms in and out (arguments "startWp",
 * "zoomStart" and "zoomEnd" (the zoom range, fractions included), "fav_bt_show" (show a button over
 * the map) with the image "fav_bt_res_id"; the button goes to the listener given in
 * [setFavButtonClickListener]); or it shows a stored route ([showRoute]), a part of it marked
 * ([getOverlayManager]) and followed by a moving marker ([animateRoute]).
 */
class AnimatedMapViewFragment : TileMapPreviewFragment() {

    private val overlays = Overlays()
    private val handler = Handler(Looper.getMainLooper())
    private var marker: PointOverlay? = null

    /** The one marked part of the route on this map. */
    inner class Overlays {
        private var current: RouteOverlay? = null

        /** Shows [overlay] instead of the part marked before. */
        fun setOverlay(overlay: RouteOverlay) {
            val mv = mapView() ?: return
            current?.let { mv.removeOverlay(it) }
            current = overlay
            mv.addOverlay(overlay)
            mv.invalidateMap()
        }
    }

    fun getOverlayManager(): Overlays = overlays

    /** Moves a marker along [points], one point every 50 ms, keeping it in the map's centre. */
    fun animateRoute(points: ArrayList<AGeoPoint>) {
        val mv = mapView() ?: return
        handler.removeCallbacksAndMessages(null)
        marker?.let { mv.removeOverlay(it) }
        if (points.isEmpty()) return
        val m = PointOverlay(requireContext(), -1, AGeoPoint(points[0]), 6.0).also { marker = it }
        mv.addOverlay(m)
        var i = 0
        handler.post(object : Runnable {
            override fun run() {
                val view = mapView() ?: return
                m.point.set(points[i])
                view.setMapCenter(m.point)
                view.invalidateMap()
                if (++i < points.size) handler.postDelayed(this, 50)
            }
        })
    }


    private var favButtonListener: ((View) -> Unit)? = null
    private var animator: ValueAnimator? = null

    fun setFavButtonClickListener(listener: (View) -> Unit) {
        favButtonListener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments ?: Bundle()
        val zoomStart = args.getDouble("zoomStart", 16.0)
        val zoomEnd = args.getDouble("zoomEnd", zoomStart)
        // whole zoom levels come from the map, the fractions from scaling the view
        val zoom = floor(zoomStart)
        @Suppress("DEPRECATION")
        args.getParcelable<WayPoint>("startWp")?.let { wp ->
            createTileConfig(requireContext(), wp.latitude, wp.longitude, zoom.toInt())?.let { initMap(requireContext(), it) }
            showWayPoint(wp)
        }
        mapView()?.let { mv ->
            animator = ValueAnimator.ofFloat(2.0.pow(zoomStart - zoom).toFloat(), 2.0.pow(zoomEnd - zoom).toFloat()).apply {
                duration = ANIMATION_MS
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener {
                    mv.scaleX = it.animatedValue as Float
                    mv.scaleY = it.animatedValue as Float
                }
                start()
            }
        }
        if (args.getBoolean("fav_bt_show", false)) {
            val bt = ImageButton(requireContext())
            bt.id = R.id.bt_fav
            bt.setImageResource(args.getInt("fav_bt_res_id", R.drawable.fav_bt_light))
            bt.setOnClickListener { v -> favButtonListener?.invoke(v) }
            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
            (view as FrameLayout).addView(bt, lp)
        }
    }

    override fun onDestroyView() {
        animator?.cancel()
        animator = null
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private companion object {
        /** The time of one zoom from start to end. */
        const val ANIMATION_MS = 20_000L
    }
}
