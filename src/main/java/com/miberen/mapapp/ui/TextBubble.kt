package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.ceil

/**
 * A box of (multi-line) text beside an anchor point, above it for [VAlign.TOP] and below it for
 * [VAlign.BOTTOM]; with the shape [LabelDrawing.Shape.RectWithArrow] an arrow points at the anchor.
 */
class TextBubble(
    ctx: Context,
    text: String?,
    textSize: Float,
    textColor: Int,
    bgColor: Int,
    private val alignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER,
    private val hAlign: HAlign = HAlign.CENTER,
    var vAlign: VAlign = VAlign.CENTER,
    padding: Float = textSize / 2f
) {
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        this.textSize = textSize
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgColor }

    private var borderPaint: Paint? = null
    private var shape: LabelDrawing.Shape? = null
    private var paddingHorizontal = padding
    private var paddingVertical = padding
    private var roundedCorners = false
    private var labelOffset = 0f
    private var width = 0f
    private var layout: StaticLayout? = null
    private val box = RectF()

    var arrowWidth = textSize / 2f
    var arrowHeight = textSize / 2f

    /** Draws the arrow of [LabelDrawing.Shape.RectWithArrow]. */
    var withArrow = true

    var text: String? = text
        set(value) {
            field = value
            layout = null
        }

    fun setShape(shape: LabelDrawing.Shape?) {
        this.shape = shape
    }

    /** Outlines the bubble with [paint]. */
    fun setBorderPaint(paint: Paint?) {
        borderPaint = paint
    }

    /** The distance between the anchor and the bubble (its arrow's tip). */
    fun setLabelOffset(offset: Float) {
        labelOffset = offset
    }

    /** The bubble's width; 0 fits it to the longest line. */
    fun setWidth(width: Float) {
        this.width = width
        layout = null
    }

    fun setPaddingHorizontal(padding: Float) {
        paddingHorizontal = padding
        layout = null
    }

    fun setPaddingVertical(padding: Float) {
        paddingVertical = padding
    }

    fun setRoundedCorners(rounded: Boolean) {
        roundedCorners = rounded
    }

    private fun layout(t: String): StaticLayout = layout ?: run {
        val textWidth = if (width > 0f) {
            width - 2 * paddingHorizontal
        } else {
            t.split('\n').maxOf { textPaint.measureText(it) }
        }
        @Suppress("DEPRECATION")
        StaticLayout(t, textPaint, ceil(textWidth).toInt().coerceAtLeast(1), alignment, 1f, 0f, false)
    }.also { layout = it }

    /** Draws the bubble for the anchor ([x], [y]); nothing while the text is null. */
    fun draw(c: Canvas, x: Float, y: Float) {
        val t = text ?: return
        val l = layout(t)
        val arrow = shape == LabelDrawing.Shape.RectWithArrow && withArrow && vAlign != VAlign.CENTER
        val gap = labelOffset + if (arrow) arrowHeight else 0f
        LabelDrawing.place(
            x, y, l.width + 2 * paddingHorizontal, l.height + 2 * paddingVertical, hAlign, vAlign, gap, box
        )
        val tipY = if (vAlign == VAlign.TOP) y - labelOffset else y + labelOffset
        val radius = if (roundedCorners) paddingVertical else 0f
        LabelDrawing.drawBackground(
            c, box, shape, radius, fillPaint, borderPaint, x, tipY,
            if (arrow) arrowWidth else 0f, if (arrow) arrowHeight else 0f
        )
        c.save()
        c.translate(box.left + paddingHorizontal, box.top + paddingVertical)
        l.draw(c)
        c.restore()
    }
}
