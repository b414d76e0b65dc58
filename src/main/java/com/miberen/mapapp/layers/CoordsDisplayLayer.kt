package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.AGeoPoint

/**
 * A layer that displays the coordinates of the center of the view in the format selected in the preferences.
 */
class CoordsDisplayLayer(ctx: Context) : TextLabelLayer(ctx) {

    /**
     * Reused on every frame to receive the map centre, so drawing does not allocate.
     */
    private val point = AGeoPoint()

    private val coordFormatter: CoordinateFormatter = CoordFormatter.create(ctx, "pref_def_coords_latlon", "epsg:4326")

    override fun draw(
        c: Canvas,
        mapView: MapView,
        drawTarget: MapLayer.DrawTarget,
        matrix: Matrix?
    ) {
        mapView.getMapCenter(point)
        // The text must be set before super.draw so the label shows the centre of this frame
        // rather than the previous one.
        setText(coordFormatter.formatCoords(point.latitude, point.longitude))


        super.draw(c, mapView, drawTarget, matrix)
    }
}
