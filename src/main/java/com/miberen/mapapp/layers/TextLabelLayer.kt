/*
 * Abstract map layer that draws an optional text string inside a rounded, half-transparent gray
 * box pinned to the top right corner of the map view. setText only stores the string, and the next
 * draw picks it up. A null string draws nothing.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.miberen.mapapp.MapView
import com.miberen.mapapp.DimenIds
import text.TextDimens

abstract class TextLabelLayer(ctx: Context) : MapLayer() {

    private val padding = ctx.resources.getDimension(DimenIds.labelPadding)
    private val appContext = ctx.applicationContext
    private val textPaint: Paint = Paint().apply {
        this.color = Color.parseColor("#ff333333")
        this.textSize = ctx.resources.getDimension(TextDimens.labelTextSize)
        this.isAntiAlias = true
        // With right alignment, the x passed to drawText is the right edge of the text, so the
        // label grows leftward from the view's edge.
        this.textAlign = Paint.Align.RIGHT
    }

    private val boxPaint: Paint = Paint().apply {
        this.color = Color.parseColor("#88888888")
        this.strokeWidth = 2f
        this.style = Paint.Style.FILL_AND_STROKE
    }

    private var text: String? = null

    override fun draw(canvas: Canvas, mapView: MapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        text?.apply {
            val mv = mapView as View
            val width = mv.width
            val startY = 0
            // measured with the paint that draws the text (boxPaint has the default text size)
            val textWidth = textPaint.measureText(this).toInt()

            // the label box is placed at the top right corner of the map view
            val rect = RectF(
                width - textWidth - 2 * padding,
                startY + padding,
                width.toFloat(),
                startY + padding + textPaint.textSize
            )
            // Grows the box by one pixel above and below. For example, with padding 8 and a 200 px
            // wide text on a 1080 px view, the box spans x 864 to 1080.
            rect.inset(0f, -1f)
            canvas.drawRoundRect(rect, 4f, 4f, boxPaint)
            canvas.drawText(this, width - padding, startY + padding + textPaint.textSize, textPaint)
        }
    }

    fun setText(text: String?) {
        this.text = text
    }
}
