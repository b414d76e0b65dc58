package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import com.miberen.mapapp.MapView
import geo.AltitudePoint
import geom.PixelPoint

/**
 * Something drawn over the base map, in the order of [zIndex] (lower first).
 */
abstract class MapLayer {

    /** What a layer draws into. */
    enum class DrawTarget { Screen, Bitmap }

    var zIndex: Int = 0

    var isVisible: Boolean = true

    /** How often (ms) the layer's data may change and want a redraw; 0: only when the map moves. */
    var updateInterval: Int = 0

    /**
     * Draws the layer for the map view's current centre and zoom; [matrix] is the map's
     * transformation while a gesture or animation runs, else null.
     */
    abstract fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?)

    /** Draws the layer's sign (e.g. for a list of layers), filling [canvas]. */
    open fun drawIndicator(canvas: Canvas) {
    }

    open fun getTitle(ctx: Context): String? = null

    /** Keeps what the layer shows in [outState] under [key]. */
    open fun saveState(outState: Bundle, key: String) {
    }

    /** Shows again what [saveState] kept under [key]. */
    open fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
    }

    /** The key of a part ([suffix]) of the state saved under [key]. */
    fun stateKey(key: String, suffix: String) = "$key.$suffix"

    /** Stops loading the layer's data, when a load is running. */
    open fun cancelLoad() {
    }

    /**
     * Places [p] on the screen: its projection, moved by [matrix] while a gesture runs.
     */
    fun drawPoint(mapView: MapView, p: AltitudePoint, matrix: Matrix?, out: PixelPoint): PixelPoint {
        mapView.geoToScreen(p, out)
        if (matrix != null) {
            val pts = floatArrayOf(out.x, out.y)
            matrix.mapPoints(pts)
            out.set(pts[0], pts[1])
        }
        return out
    }

    /** Frees what the layer holds, when it leaves the map. */
    open fun release() {
    }
}
