package app.coords

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.BBox84
import geo.AltitudePoint
import geom.PixelPoint
import kotlin.math.max
import kotlin.math.min

/**
 * Draws lines, areas and markers of map layers in screen pixels. Not thread-safe: one per layer.
 */
class MarkerDrawer {
    private val path = Path()
    private val segments = Path()
    private val pixel = PixelPoint()
    private val markerPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Draws the line through [points] with [paint], over [shadowPaint] if given. Only the parts
     * that may reach into [bbox] (the visible area) are drawn.
     */
    fun drawPath(
        canvas: Canvas, mapView: MapView, bbox: BBox84, points: List<AltitudePoint>,
        paint: Paint, shadowPaint: Paint?
    ) {
        path.reset()
        var open = false
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            if (!mayReach(bbox, a, b)) {
                open = false
                continue
            }
            if (!open) {
                mapView.geoToScreen(a, pixel)
                path.moveTo(pixel.x, pixel.y)
                open = true
            }
            mapView.geoToScreen(b, pixel)
            path.lineTo(pixel.x, pixel.y)
        }
        shadowPaint?.let { canvas.drawPath(path, it) }
        canvas.drawPath(path, paint)
    }

    /**
     * Fills the area outlined by [points] in the colour of [paint], over [shadowPaint] if given;
     * nothing when the area lies outside [bbox].
     */
    fun drawFill(
        canvas: Canvas, mapView: MapView, bbox: BBox84, points: List<AltitudePoint>,
        paint: Paint, shadowPaint: Paint?
    ) {
        if (points.size < 3 || !bbox.intersects(BBox84.fromGPoints(points))) return
        path.reset()
        for ((i, p) in points.withIndex()) {
            mapView.geoToScreen(p, pixel)
            if (i == 0) path.moveTo(pixel.x, pixel.y) else path.lineTo(pixel.x, pixel.y)
        }
        path.close()
        shadowPaint?.let { canvas.drawPath(path, it) }
        val style = paint.style
        paint.style = Paint.Style.FILL
        canvas.drawPath(path, paint)
        paint.style = style
    }

    /** A cross of arm length [radius] at [p], turned by [angle] degrees, in [color]. */
    fun draw(canvas: Canvas, p: PixelPoint, radius: Float, angle: Float, color: Int) {
        markerPaint.color = color
        markerPaint.strokeWidth = max(1f, radius / 4f)
        canvas.save()
        canvas.rotate(angle, p.x, p.y)
        canvas.drawLine(p.x - radius, p.y, p.x + radius, p.y, markerPaint)
        canvas.drawLine(p.x, p.y - radius, p.x, p.y + radius, markerPaint)
        canvas.restore()
    }

    /** The squared distance of two screen points, in px². */
    fun distanceSquared(a: PixelPoint, b: PixelPoint): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return dx * dx + dy * dy
    }

    /** Adds the line [from]-[to] to the segments kept here. */
    fun addSegment(from: PixelPoint, to: PixelPoint) {
        segments.moveTo(from.x, from.y)
        segments.lineTo(to.x, to.y)
    }

    /** False only when the segment's lat/lon rectangle misses the box (not across the date line). */
    private fun mayReach(bbox: BBox84, a: AltitudePoint, b: AltitudePoint): Boolean {
        if (bbox.crossesDateline()) return true
        return max(a.latitude, b.latitude) >= bbox.south && min(a.latitude, b.latitude) <= bbox.north &&
            max(a.longitude, b.longitude) >= bbox.west && min(a.longitude, b.longitude) <= bbox.east
    }
}
