package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import com.miberen.mapapp.MapView
import geo.AltitudePoint
import geom.PixelPoint

/**
 * Features of a layer's data (e.g. from a feature-info query) shown as points on the map.
 */
class GDFeaturesOverlay(ctx: Context) : MapLayer() {

    /** The features to show; nothing until some are given. */
    var features: List<AltitudePoint> = emptyList()

    private val pixel = PixelPoint()
    private val radius = 5 * ctx.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(255, 143, 0) }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        for (f in features) {
            drawPoint(mapView, f, matrix, pixel)
            c.drawCircle(pixel.x, pixel.y, radius, paint)
        }
    }
}
