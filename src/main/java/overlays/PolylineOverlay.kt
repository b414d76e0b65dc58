package overlays

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.AGeoPoint
import geom.PixelPoint

/**
 * Marks an area of a map: the closed outline through the points added.
 */
class PolylineOverlay(ctx: Context, id: Long) : RouteOverlay(ctx, id) {

    private val points = ArrayList<AGeoPoint>()
    private val path = Path()
    private val pixel = PixelPoint()

    fun addPoint(point: AGeoPoint) {
        points.add(point)
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (points.size < 2) return
        path.reset()
        for ((i, p) in points.withIndex()) {
            drawPoint(mapView, p, matrix, pixel)
            if (i == 0) path.moveTo(pixel.x, pixel.y) else path.lineTo(pixel.x, pixel.y)
        }
        path.close()
        c.drawPath(path, paint)
    }
}
