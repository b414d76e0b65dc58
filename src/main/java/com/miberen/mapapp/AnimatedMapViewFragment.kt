package com.miberen.mapapp

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import com.miberen.mapapp.model.WayPoint
import kotlin.math.floor
import kotlin.math.pow

/**
 * A map around a waypoint that slowly zooms in and out. Arguments: "startWp" (the waypoint),
 * "zoomStart" and "zoomEnd" (the zoom range, fractions included), "fav_bt_show" (show a button
 * over the map) with the image "fav_bt_res_id"; the button goes to the listener given in
 * [setFavButtonClickListener].
 */
class AnimatedMapViewFragment : TileMapPreviewFragment() {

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
        super.onDestroyView()
    }

    private companion object {
        /** The time of one zoom from start to end. */
        const val ANIMATION_MS = 20_000L
    }
}
