package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.AGeoPoint
import common.CommonColors
import geom.PixelPoint

/**
 * The marker of the point the user tapped on the map (the target of "route to" and of the point
 * sheet); its size follows [textSize] (the waypoint scale).
 */
class MapLocationMarkerOverlay(ctx: Context) : MapLayer() {

    var textSize = 1f

    private var target: AGeoPoint? = null
    private val pixel = PixelPoint()
    private val density = ctx.resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(ctx, CommonColors.marker) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }

    fun setRouteTarget(point: AGeoPoint?) {
        target = point?.let { AGeoPoint(it) }
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val p = target ?: return
        drawPoint(mapView, p, matrix, pixel)
        val r = 8 * density * textSize
        c.drawLine(pixel.x, pixel.y, pixel.x, pixel.y - 2 * r, ring)
        c.drawCircle(pixel.x, pixel.y - 2 * r, r, fill)
        c.drawCircle(pixel.x, pixel.y - 2 * r, r, ring)
    }
}
