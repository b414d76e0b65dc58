package overlays

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.AGeoPoint
import geom.PixelPoint

/**
 * Marks [point] on a map with a disc of [radius] metres.
 */
class PointOverlay(ctx: Context, id: Long, val point: AGeoPoint, private val radius: Double) : RouteOverlay(ctx, id) {

    private val pixel = PixelPoint()

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        drawPoint(mapView, point, matrix, pixel)
        c.drawCircle(pixel.x, pixel.y, maxOf(3f, (radius / mapView.metersPerPixel).toFloat()), paint)
    }
}
