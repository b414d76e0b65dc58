package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.location.Location
import android.view.MotionEvent
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.Orientation
import geom.PixelPoint
import kotlin.math.hypot
import kotlin.math.max

/**
 * The device's position ("my location"): a dot in a circle as large as the fix's accuracy, and a
 * wedge pointing in the [Orientation]'s direction while one is known.
 */
class LocationOverlay(ctx: Context) : MapLayer() {

    /** The last fix given; null until the first. */
    var location: Location? = null
        private set

    private var orientation: Float? = null

    private val density = ctx.resources.displayMetrics.density

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = DEFAULT_COLOR
        strokeWidth = 2 * density
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = DEFAULT_COLOR
    }

    var color: Int = DEFAULT_COLOR
        set(value) {
            field = value
            strokePaint.color = value
            fillPaint.color = value
        }

    /** The width (px) of the accuracy circle's outline. */
    var lineWidth: Float = 2 * density
        set(value) {
            field = value
            strokePaint.strokeWidth = value
        }

    /** Where the position was drawn last, and the radius of its accuracy circle (px); radius < 0: not drawn. */
    private val drawnAt = PixelPoint()
    private var drawnRadius = -1f

    private val wedge = Path()

    /** Whether the layer takes taps: it is shown and has a position. */
    val isEnabled: Boolean
        get() = isVisible && location != null

    fun setLocation(location: Location) {
        this.location = Location(location)
    }

    /** The direction the device points or moves in; null while none is known. */
    fun setOrientation(orientation: Orientation?) {
        this.orientation = orientation?.orientation
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val loc = location ?: return
        mapView.geoToScreen(loc, drawnAt)
        if (matrix != null) {
            val pts = floatArrayOf(drawnAt.x, drawnAt.y)
            matrix.mapPoints(pts)
            drawnAt.set(pts[0], pts[1])
        }
        val dotRadius = DOT_RADIUS_DP * density
        val accuracyRadius = if (loc.hasAccuracy()) (loc.accuracy / mapView.metersPerPixel).toFloat() else 0f
        drawnRadius = max(dotRadius, accuracyRadius)
        if (accuracyRadius > dotRadius) {
            fillPaint.alpha = ACCURACY_ALPHA
            c.drawCircle(drawnAt.x, drawnAt.y, accuracyRadius, fillPaint)
            c.drawCircle(drawnAt.x, drawnAt.y, accuracyRadius, strokePaint)
        }
        fillPaint.alpha = 255
        c.drawCircle(drawnAt.x, drawnAt.y, dotRadius, fillPaint)
        orientation?.let { deg ->
            c.save()
            c.rotate(deg - mapView.mapRotation, drawnAt.x, drawnAt.y)
            wedge.reset()
            wedge.moveTo(drawnAt.x, drawnAt.y - 3 * dotRadius)
            wedge.lineTo(drawnAt.x - dotRadius, drawnAt.y - dotRadius)
            wedge.lineTo(drawnAt.x + dotRadius, drawnAt.y - dotRadius)
            wedge.close()
            c.drawPath(wedge, fillPaint)
            c.restore()
        }
    }

    /** Whether [e] touches the drawn position: its accuracy circle, or a finger's width around it. */
    fun hitTest(e: MotionEvent): Boolean {
        if (drawnRadius < 0 || location == null) return false
        return hypot(e.x - drawnAt.x, e.y - drawnAt.y) <= max(drawnRadius, TOUCH_RADIUS_DP * density)
    }

    override fun release() {
        location = null
        orientation = null
        drawnRadius = -1f
    }

    private companion object {
        const val DEFAULT_COLOR = 0xFF1565C0.toInt()
        const val DOT_RADIUS_DP = 6f
        const val TOUCH_RADIUS_DP = 24f
        const val ACCURACY_ALPHA = 48
    }
}
