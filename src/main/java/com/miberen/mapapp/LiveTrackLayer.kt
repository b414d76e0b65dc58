package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Orientation
import geom.PixelPoint

/**
 * The track being recorded, drawn from the fixes it is given while recording runs
 * ([AbstractLocationLayer.active]); a pause starts a new segment. The [startIcon] marks the first
 * fix while [tracking] is on (OverlayManager sets it from the preference
 * "pref_live_track_style_show_start_icon"). The newest fix is drawn as a dot with a tick in the
 * direction of travel.
 */
abstract class LiveTrackLayer(ctx: Context, color: Int, private val startIcon: MapIconDrawer.MapIcon2) :
    AbstractLocationLayer(ctx) {

    /** The recorded segments; the last one grows. */
    private val segments = ArrayList<ArrayList<AGeoPoint>>()

    private var newSegment = true

    /** The direction of travel (degrees from north); NaN while unknown. */
    private var heading = Float.NaN

    private val iconDrawer = MapIconDrawer(ctx)

    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override var color: Int
        get() = paint.color
        set(value) {
            paint.color = value
        }

    private val pixel = PixelPoint()

    override fun onLocationChanged(loc: Location, orientation: Orientation?, fromGps: Boolean) {
        if (!active) return
        orientation?.let { heading = it.orientation }
        synchronized(segments) {
            if (newSegment) {
                segments.add(ArrayList())
                newSegment = false
            }
            segments.last().add(AGeoPoint(loc.latitude, loc.longitude))
        }
    }

    override fun onIntervalChanged(interval: Int) {
        updateInterval = interval
    }

    override fun onBearingChanged(bearing: Float) {
        heading = bearing
    }

    override fun onTrackingStarted() {
        active = true
    }

    override fun onTrackingPaused() {
        active = false
        newSegment = true
    }

    /** Draws one segment, its points placed on the screen in [pixels] (x and y in turn). */
    protected abstract fun drawSegment(c: Canvas, pixels: FloatArray, count: Int)

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        synchronized(segments) {
            if (segments.isEmpty() || segments[0].isEmpty()) return
            for (segment in segments) {
                val pixels = FloatArray(segment.size * 2)
                segment.forEachIndexed { i, p ->
                    drawPoint(mapView, p, matrix, pixel)
                    pixels[2 * i] = pixel.x
                    pixels[2 * i + 1] = pixel.y
                }
                drawSegment(c, pixels, segment.size)
            }
            if (tracking) {
                drawPoint(mapView, segments[0][0], matrix, pixel)
                iconDrawer.draw(c, startIcon, pixel.x, pixel.y)
            }
            val head = segments.last().lastOrNull() ?: return
            drawPoint(mapView, head, matrix, pixel)
            paint.style = Paint.Style.FILL
            val radius = lineWidth * 1.5f
            c.drawCircle(pixel.x, pixel.y, radius, paint)
            if (!heading.isNaN()) {
                val a = Math.toRadians((heading - mapView.mapRotation).toDouble())
                paint.style = Paint.Style.STROKE
                c.drawLine(pixel.x, pixel.y, pixel.x + (3 * radius * Math.sin(a)).toFloat(),
                    pixel.y - (3 * radius * Math.cos(a)).toFloat(), paint)
            }
        }
    }

    override fun release() {
        synchronized(segments) { segments.clear() }
        newSegment = true
    }
}
