package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.View
import com.miberen.mapapp.model.AGeoPoint

/**
 * Renders an icon of [width] x [height] px from a map layer: the layer's tiles around a point at a
 * zoom level, drawn by a map view off screen; optionally cut to a [ThumbRenderer.Shape].
 */
class MapIconRenderer(private val ctx: Context, private val width: Int, private val height: Int) {

    private var shape: ThumbRenderer.Shape? = null

    fun setShape(shape: ThumbRenderer.Shape) {
        this.shape = shape
    }

    /**
     * The icon of [layer] centred on [point] at [zoom]. Waits (at most [LOAD_TIMEOUT_MS]) for the
     * tiles to be loaded from the cache folder or downloaded into it; tiles that don't arrive are
     * drawn as missing.
     */
    fun render(layer: TiledMapLayer, point: AGeoPoint, zoom: Int): Bitmap {
        val view = ScreenTileMapView2(ctx, null)
        view.layer = layer
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        view.setZoomLevel(zoom)
        view.setMapCenter(point.latitude, point.longitude)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // the first frame asks for the tiles
        view.draw(Canvas(bitmap))
        val end = SystemClock.uptimeMillis() + LOAD_TIMEOUT_MS
        while (view.tileCache.isLoading && SystemClock.uptimeMillis() < end) {
            Thread.sleep(20)
        }
        view.draw(Canvas(bitmap))
        view.tileCache.release()

        return shape?.let { ThumbRenderer.render(bitmap, it, minOf(width, height)) } ?: bitmap
    }

    private companion object {
        const val LOAD_TIMEOUT_MS = 5000L
    }
}
