/*
 * Draws a fixed-size, two-coloured needle at a set offset from the canvas origin, turned by the
 * map view's rotation.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import com.miberen.mapapp.layers.MapLayer

/**
 * A compass in the map's corner: its needle points to the north of the (possibly rotated) map.
 */
class ExtraLayer(ctx: Context) : MapLayer() {

    /**
     * 24 dp in pixels; this is the length of each half of the needle.
     */
    private val size = 24 * ctx.resources.displayMetrics.density
    private val needle = Path().apply {
        moveTo(0f, -size)
        lineTo(size / 3, 0f)
        lineTo(-size / 3, 0f)
        close()
    }
    private val north = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(211, 47, 47) }
    private val south = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        c.save()
        // The offset of 1.5 × size keeps the whole needle on the canvas, since it reaches size in
        // every direction from the centre.
        c.translate(size * 1.5f, size * 1.5f)
        c.rotate(mapView.mapRotation)
        c.drawPath(needle, north)
        // Turning by 180° draws the same triangle again as the grey tail, opposite the red tip.
        c.rotate(180f)
        c.drawPath(needle, south)
        c.restore()
    }
}
