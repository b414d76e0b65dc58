package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * One line of text beside an anchor point, placed by [hAlign] and [vAlign]. The text gets a halo
 * of [bgColor], or with a [setShape] a background of that colour.
 */
class TextLabel(
    ctx: Context,
    private var text: String?,
    private var textSize: Float,
    textColor: Int,
    bgColor: Int,
    private val hAlign: HAlign = HAlign.CENTER,
    private val vAlign: VAlign = VAlign.CENTER
) {
    /** Paints the text; may be replaced (e.g. by a bold one for a selected label). */
    var textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        this.textSize = textSize
        textAlign = Paint.Align.LEFT
    }

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgColor }

    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = bgColor
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    private var offset = 0f
    private var scale = 1f
    private var shape: LabelDrawing.Shape? = null
    private var minHeight = 0f
    private val bounds = Rect()
    private val box = RectF()

    init {
        applyTextSize()
    }

    fun setText(text: String?) {
        this.text = text
    }

    /** The distance between the anchor and the label. */
    fun setOffset(offset: Float) {
        this.offset = offset
    }

    fun setTextSize(size: Float) {
        textSize = size
        applyTextSize()
    }

    /** Scales the text by [factor]. */
    fun setScale(factor: Float) {
        scale = factor
        applyTextSize()
    }

    fun setShape(shape: LabelDrawing.Shape?) {
        this.shape = shape
    }

    /** The least height of a label with a shape. */
    fun setMinHeight(height: Float) {
        minHeight = height
    }

    private fun applyTextSize() {
        textPaint.textSize = textSize * scale
        haloPaint.strokeWidth = textSize * scale / 4f
    }

    private val padding get() = textPaint.textSize / 4f

    /** The size of the label (with its halo or background), at the origin. */
    fun getBounds(): Rect {
        val t = text ?: ""
        val fm = textPaint.fontMetrics
        var h = fm.descent - fm.ascent + 2 * padding
        var w = textPaint.measureText(t) + 2 * padding
        if (shape != null) {
            h = maxOf(h, minHeight)
            if (shape == LabelDrawing.Shape.Circle) w = maxOf(w, h)
        }
        bounds.set(0, 0, w.toInt(), h.toInt())
        return bounds
    }

    /**
     * Draws the label beside ([x], [y]), turned by [rotation] degrees (clockwise) about that point.
     */
    fun draw(c: Canvas, x: Float, y: Float, rotation: Float = 0f) {
        val t = text ?: return
        val b = getBounds()
        LabelDrawing.place(x, y, b.width().toFloat(), b.height().toFloat(), hAlign, vAlign, offset, box)
        c.save()
        if (rotation != 0f) c.rotate(rotation, x, y)
        val tx = box.centerX() - textPaint.measureText(t) / 2f
        val fm = textPaint.fontMetrics
        val ty = box.centerY() - (fm.ascent + fm.descent) / 2f
        val s = shape
        if (s != null) {
            LabelDrawing.drawBackground(c, box, s, 0f, bgPaint, null)
        } else {
            haloPaint.textSize = textPaint.textSize
            haloPaint.typeface = textPaint.typeface
            c.drawText(t, tx, ty, haloPaint)
        }
        c.drawText(t, tx, ty, textPaint)
        c.restore()
    }
}
