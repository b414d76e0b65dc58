/*
 * Writes each stored waypoint's name beside its place on the map. Every draw refills the box of
 * the visible map from the MapView and skips waypoints outside it. The text is black with a 2 px
 * white shadow around it.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.BBox84
import data.WayPointManager
import geom.PixelPoint

/**
 * The names of the stored waypoints in the visible area, written at their places in [textSize] px.
 */
class WaypointLabelOverlay(ctx: Context, textSize: Float) : MapLayer() {

    private val store = WayPointManager.getInstance(ctx)
    private val box = BBox84()
    private val pixel = PixelPoint()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.textSize = textSize
        color = android.graphics.Color.BLACK
        setShadowLayer(2f, 0f, 0f, android.graphics.Color.WHITE)
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        mapView.fillBoundingBox(box)
        for (wp in store.getWayPoints()) {
            if (!box.contains(wp.latitude, wp.longitude)) continue
            drawPoint(mapView, wp, matrix, pixel)
            // The text starts half a text size right of the point. At 24 px it begins 12 px to the
            // right, on the point's baseline.
            c.drawText(wp.name, pixel.x + paint.textSize / 2, pixel.y, paint)
        }
    }
}
