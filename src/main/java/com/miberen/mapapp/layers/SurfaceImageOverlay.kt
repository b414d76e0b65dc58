/*
 * Stretches a bitmap over a latitude/longitude box. Each draw projects the box's northwest and
 * southeast corners to the screen and fills the whole bitmap into the rectangle between them.
 * release recycles the bitmap and drops it, so later draws show nothing.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.BBox84
import geom.PixelPoint

/**
 * An image laid on the ground of the map over its [bounds] (nothing until an image is given).
 */
class SurfaceImageOverlay(ctx: Context) : MapLayer() {

    var image: Bitmap? = null
    val bounds = BBox84()

    private val nw = PixelPoint()
    private val se = PixelPoint()
    private val rect = RectF()

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val bmp = image ?: return
        mapView.geoToScreen(bounds.north, bounds.west, nw)
        mapView.geoToScreen(bounds.south, bounds.east, se)
        // The rectangle is rebuilt on every draw, so the image follows panning and zooming.
        rect.set(nw.x, nw.y, se.x, se.y)
        c.drawBitmap(bmp, null, rect, null)
    }

    override fun release() {
        image?.recycle()
        image = null
    }
}
