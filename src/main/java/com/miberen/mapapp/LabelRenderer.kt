package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import app.coords.StopDurationFormatter

/**
 * Draws short one-line labels centred above a point, with an optional halo around the text and an
 * optional background box.
 */
class LabelRenderer(ctx: Context) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 12f * ctx.resources.displayMetrics.density
    }

    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        color = Color.TRANSPARENT
    }

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.TRANSPARENT }

    private var labelOffset = 0f
    private var maxWidth = Int.MAX_VALUE
    private val box = RectF()

    init {
        setTextSize(textPaint.textSize)
    }

    fun setTextColor(color: Int) {
        textPaint.color = color
    }

    /** A halo of [color] around the letters; transparent for none. */
    fun setHaloColor(color: Int) {
        haloPaint.color = color
    }

    /** A box of [color] behind the text; transparent for none. */
    fun setBackgroundColor(color: Int) {
        backgroundPaint.color = color
    }

    fun setTextSize(size: Float) {
        textPaint.textSize = size
        haloPaint.textSize = size
        haloPaint.strokeWidth = size / 5f
    }

    /** The distance between the point and the label's bottom edge. */
    fun setLabelOffset(offset: Float) {
        labelOffset = offset
    }

    /** The longest label, in characters; longer ones are cut and end with an ellipsis. */
    fun setMaxWidth(chars: Int) {
        maxWidth = chars
    }

    /** The height of a line of text. */
    val textHeight: Float
        get() = textPaint.fontMetrics.let { it.descent - it.ascent }

    private val padding get() = textPaint.textSize / 4f

    private fun fit(text: String) = StopDurationFormatter.ellipsize(text, maxWidth)

    /** The size of the label for [text] (box and halo included), at the origin. */
    fun getBounds(text: String, out: Rect): Rect {
        val w = textPaint.measureText(fit(text)) + 2 * padding
        out.set(0, 0, w.toInt(), (textHeight + 2 * padding).toInt())
        return out
    }

    /** Draws [text] centred on [x], its box's bottom edge [labelOffset] above [y]. */
    fun draw(c: Canvas, text: String, x: Float, y: Float) {
        val t = fit(text)
        val w = textPaint.measureText(t)
        val bottom = y - labelOffset
        box.set(x - w / 2f - padding, bottom - textHeight - 2 * padding, x + w / 2f + padding, bottom)
        if (Color.alpha(backgroundPaint.color) != 0) c.drawRect(box, backgroundPaint)
        val baseline = bottom - padding - textPaint.fontMetrics.descent
        if (Color.alpha(haloPaint.color) != 0) c.drawText(t, x - w / 2f, baseline, haloPaint)
        c.drawText(t, x - w / 2f, baseline, textPaint)
    }
}
