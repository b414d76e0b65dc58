package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.MapView

/**
 * Something drawn over the base map, in the order of [zIndex] (lower first).
 */
abstract class MapLayer {

    /** What a layer draws into. */
    enum class DrawTarget { Screen, Bitmap }

    var zIndex: Int = 0

    var isVisible: Boolean = true

    /**
     * Draws the layer for the map view's current centre and zoom; [matrix] is the map's
     * transformation while a gesture or animation runs, else null.
     */
    abstract fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?)

    open fun getTitle(ctx: Context): String? = null

    /** Frees what the layer holds, when it leaves the map. */
    open fun release() {
    }
}
