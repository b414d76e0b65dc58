package app.coords

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.BBox84
import geo.AltitudePoint
import geom.PixelPoint
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws paths and markers on the map.
 */
class MarkerDrawer {

    private val path = Path()
    private val point = PixelPoint()
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Draws [points] as a line with [paint], over a line with [shadowPaint] when given. Segments
     * lying wholly on one side outside [bbox] (the visible area) are left out.
     */
    fun drawPath(canvas: Canvas, mapView: MapView, bbox: BBox84, points: List<AltitudePoint>, paint: Paint, shadowPaint: Paint?) {
        if (points.size < 2) return
        path.reset()
        var prev: AltitudePoint? = null
        var penDown = false
        for (p in points) {
            val last = prev
            prev = p
            if (last == null) continue
            if (outsideOnOneSide(bbox, last, p)) {
                penDown = false
                continue
            }
            if (!penDown) {
                mapView.geoToScreen(last, point)
                path.moveTo(point.x, point.y)
                penDown = true
            }
            mapView.geoToScreen(p, point)
            path.lineTo(point.x, point.y)
        }
        shadowPaint?.let { canvas.drawPath(path, it) }
        canvas.drawPath(path, paint)
    }

    private fun outsideOnOneSide(b: BBox84, p: AltitudePoint, q: AltitudePoint) =
        (p.latitude > b.north && q.latitude > b.north) || (p.latitude < b.south && q.latitude < b.south) ||
            (!b.crossesDateline() &&
                ((p.longitude > b.east && q.longitude > b.east) || (p.longitude < b.west && q.longitude < b.west)))

    /** Draws a cross of arms [radius] long at [p], turned by [angle] degrees, in [color]. */
    fun draw(canvas: Canvas, p: PixelPoint, radius: Float, angle: Float, color: Int) {
        crossPaint.color = color
        crossPaint.strokeWidth = maxOf(1f, radius / 3f)
        val a = Math.toRadians(angle.toDouble())
        val dx = (cos(a) * radius).toFloat()
        val dy = (sin(a) * radius).toFloat()
        canvas.drawLine(p.x - dx, p.y - dy, p.x + dx, p.y + dy, crossPaint)
        canvas.drawLine(p.x + dy, p.y - dx, p.x - dy, p.y + dx, crossPaint)
    }
}
