package com.miberen.mapapp.layers

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import kotlin.math.abs

/**
 * A frame on the map that the user sizes by dragging its corners (to pick an area); outside the
 * frame the map is shaded with [shadeColor]. [handleSize] is the touch area of a corner in px.
 */
class CrosshairOverlay(private val handleSize: Int, shadeColor: Int, frameColor: Int, stroke: Float) : MapLayer() {

    /** The frame in screen pixels; empty until the first draw places it in the middle. */
    val frame = RectF()

    private var dragged = -1
    private var placed = false
    private val shade = Paint().apply { color = shadeColor }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = frameColor
        style = Paint.Style.STROKE
        strokeWidth = stroke
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        if (!placed && frame.isEmpty) frame.set(c.width * 0.2f, c.height * 0.2f, c.width * 0.8f, c.height * 0.8f)
        placed = true
        c.drawRect(0f, 0f, c.width.toFloat(), frame.top, shade)
        c.drawRect(0f, frame.bottom, c.width.toFloat(), c.height.toFloat(), shade)
        c.drawRect(0f, frame.top, frame.left, frame.bottom, shade)
        c.drawRect(frame.right, frame.top, c.width.toFloat(), frame.bottom, shade)
        c.drawRect(frame, line)
    }

    /** Moves the corner under the finger; true while a corner is dragged. */
    fun handleTouch(e: MotionEvent, mapView: MapView): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> dragged = corners().indexOfFirst { (x, y) ->
                abs(e.x - x) <= handleSize && abs(e.y - y) <= handleSize
            }
            MotionEvent.ACTION_MOVE -> if (dragged != -1) {
                if (dragged % 2 == 0) frame.left = minOf(e.x, frame.right) else frame.right = maxOf(e.x, frame.left)
                if (dragged < 2) frame.top = minOf(e.y, frame.bottom) else frame.bottom = maxOf(e.y, frame.top)
                mapView.invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val was = dragged != -1
                dragged = -1
                return was
            }
        }
        return dragged != -1
    }

    /** The area inside the frame. */
    fun getBoundingBox(mapView: MapView, out: BBox84): BBox84 {
        val nw = mapView.pixelToGeo(frame.left, frame.top, AGeoPoint())
        val se = mapView.pixelToGeo(frame.right, frame.bottom, AGeoPoint())
        out.set(nw.latitude, se.longitude, se.latitude, nw.longitude)
        return out
    }

    /** Top-left, top-right, bottom-left, bottom-right. */
    private fun corners() = listOf(
        frame.left to frame.top, frame.right to frame.top, frame.left to frame.bottom, frame.right to frame.bottom
    )
}
