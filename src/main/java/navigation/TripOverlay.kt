package navigation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.MapView
import com.miberen.mapapp.layers.MapLayer

/**
 * The map layer of a navigation trip (overlay id 30). Nothing in the app gives it a trip yet, so it
 * draws nothing.
 */
class TripOverlay(ctx: Context) : MapLayer() {
    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
    }
}
