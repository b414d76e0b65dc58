/*
 * Draws the current search result as one filled circle and turns a tap near it into a selection.
 * draw stores the MapView it was given, and handleTouch needs it to project the result, so touches
 * are ignored until the first draw. A tap that misses clears the selection, and so does a new
 * result.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import com.miberen.mapapp.MapView
import com.miberen.mapapp.search.SearchResult
import geom.PixelPoint

/**
 * The place of a search result on the map; a tap on it selects it.
 */
class PoiOverlay(ctx: Context) : MapLayer() {

    var isEnabled = true

    private var result: SearchResult? = null
    private var selected: SearchResult? = null
    private val pixel = PixelPoint()
    private var lastMapView: MapView? = null
    private val radius = 10 * ctx.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(0, 121, 107) }

    fun setResult(result: SearchResult?) {
        this.result = result
        selected = null
    }

    fun getSelected(): SearchResult? = selected

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        lastMapView = mapView
        val r = result ?: return
        drawPoint(mapView, r, matrix, pixel)
        c.drawCircle(pixel.x, pixel.y, radius, paint)
    }

    /** Selects the result when the touch is on its marker. */
    fun handleTouch(e: MotionEvent): Boolean {
        val r = result ?: return false
        val mapView = lastMapView ?: return false
        mapView.geoToScreen(r, pixel)
        // A tap counts within twice the drawn radius. At density 2 the circle is 20 px, so a tap
        // up to 40 px from its centre selects.
        val hit = Math.hypot((e.x - pixel.x).toDouble(), (e.y - pixel.y).toDouble()) <= 2 * radius
        selected = if (hit) r else null
        return hit
    }
}
