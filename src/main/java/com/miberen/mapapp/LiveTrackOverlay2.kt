/*
 * Draws each recorded segment as one stroked path whose width follows lineWidth.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/**
 * The track being recorded as a line of [lineWidth] pixels.
 */
class LiveTrackOverlay2(ctx: Context, color: Int, lineWidth: Float, startIcon: MapIconDrawer.MapIcon2) :
    LiveTrackLayer(ctx, color, startIcon) {

    override var lineWidth: Float = lineWidth
        set(value) {
            field = value
            paint.strokeWidth = value
        }

    private val path = Path()

    /**
     * A property initialiser does not run the custom setter, so the starting width must be put on
     * the paint here.
     */
    init {
        paint.strokeWidth = lineWidth
    }

    /**
     * Every segment has at least one point, because the base layer adds a point in the same step
     * that opens a segment, so pixels[0] and pixels[1] always exist.
     */
    override fun drawSegment(c: Canvas, pixels: FloatArray, count: Int) {
        path.reset()
        path.moveTo(pixels[0], pixels[1])
        for (i in 1 until count) path.lineTo(pixels[2 * i], pixels[2 * i + 1])
        paint.style = Paint.Style.STROKE
        c.drawPath(path, paint)
    }
}
