package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.miberen.mapapp.layers.MapLayer

/**
 * A map layer that takes taps and drags. While a point of it is dragged, the optional spot view
 * (an [ImageView] over the map) shows the map around the finger, magnified, so the point can be
 * placed under it.
 *
 * @param view the spot view, or null for none.
 */
abstract class TouchableMapLayer(ctx: Context, view: ImageView?) : MapLayer() {

    private var layerContext: Context = ctx.applicationContext
    private var spotView: ImageView? = view
    private var layerId = 0
    private var dragging = false
    private var spotBitmap: Bitmap? = null
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    fun getLayerContext(): Context = layerContext

    fun initWithContext(ctx: Context) {
        layerContext = ctx
    }

    /** The id of the layer (e.g. 901 for the route editor). */
    fun setLayerId(id: Int) {
        layerId = id
    }

    fun getLayerId(): Int = layerId

    /** The view that shows the magnified map while dragging; null: none. */
    fun setSpotView(view: ImageView?) {
        spotView = view
    }

    /** Shows the spot view while dragging and hides it after. */
    fun setDragging(dragging: Boolean) {
        this.dragging = dragging
        spotView?.visibility = if (dragging) View.VISIBLE else View.GONE
    }

    fun isDragging(): Boolean = dragging

    /**
     * Shows the map around the screen point ([x], [y]) in the spot view, twice as large, with a
     * cross at the point.
     */
    fun updateDragPosition(mapView: MapView, x: Int, y: Int) {
        val spot = spotView ?: return
        val map = mapView as? View ?: return
        val size = maxOf(spot.layoutParams?.width ?: 0, spot.width)
        if (size <= 0 || map.width <= 0 || map.height <= 0) return
        val bitmap = spotBitmap?.takeIf { it.width == size } ?: Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { spotBitmap = it }
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.LTGRAY)
        canvas.save()
        canvas.translate(size / 2f, size / 2f)
        canvas.scale(SPOT_ZOOM, SPOT_ZOOM)
        canvas.translate(-x.toFloat(), -y.toFloat())
        map.draw(canvas)
        canvas.restore()
        val c = size / 2f
        canvas.drawLine(c - CROSS, c, c + CROSS, c, crossPaint)
        canvas.drawLine(c, c - CROSS, c, c + CROSS, crossPaint)
        spot.setImageBitmap(bitmap)
    }

    /** A tap on the map at the event's position; true if the layer used it. */
    open fun onTap(event: MotionEvent, mapView: MapView): Boolean = false

    /** A drag (down, move, up) on the map; true if the layer used it. */
    open fun onDrag(event: MotionEvent, mapView: MapView): Boolean = false

    /** Selects what lies at the screen point ([x], [y]) for dragging; true if something did. */
    open fun selectAt(x: Float, y: Float, mapView: MapView): Boolean = false

    override fun release() {
        setDragging(false)
        spotBitmap = null
    }

    private companion object {
        const val SPOT_ZOOM = 2f
        const val CROSS = 12f
    }
}
