/*
 * Draws a track as a dot at each point, with a line joining each point to the one before it. draw
 * projects the points in list order. setPoints replaces the list, and a null or empty list draws
 * nothing.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.MapView
import geo.AltitudePoint
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.DimenIds

/**
 * MapLayer that renders a track as dots connected by lines.
 */
class TrackLayer(ctx: Context) : MapLayer() {

    private val linePaint = Paint().apply {
        isAntiAlias = true
        color = ContextCompat.getColor(ctx, ColorIds.trackLine)
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(DimenIds.lineWidth)
    }
    private val dotPaint = Paint().apply {
        color = ContextCompat.getColor(ctx, ColorIds.trackDot)
    }

    private val dotRadius = ctx.resources.getDimension(DimenIds.dotRadius)

    private var points: List<AltitudePoint>? = null

    /**
     * pB receives each new projection and pA keeps the previous one. pA.set(pB) copies it forward
     * after every point.
     */
    private val pA = geom.PixelPoint()
    private val pB = geom.PixelPoint()

    override fun draw(c: Canvas, mapView: MapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        points?.let {
            if (it.isEmpty()) return

            it.forEachIndexed { i, p ->
                mapView.geoToScreen(p, pB)
                c.drawCircle(pB.x, pB.y, dotRadius, dotPaint)
                // The first point has no predecessor, so it gets only a dot. Each line is drawn
                // after its dot and covers part of it.
                if (i > 0) {
                    c.drawLine(pA.x, pA.y, pB.x, pB.y, linePaint)
                }
                pA.set(pB)
            }
        }
    }

    fun setPoints(aPoints: List<AltitudePoint>?) {
        points = aPoints
    }

}
