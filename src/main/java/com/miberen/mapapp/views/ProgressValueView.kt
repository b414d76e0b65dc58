/*
 * The ring and number are computed entirely in onDraw from the stored progress; the setters only
 * store values and do not invalidate, so a change shows on the next draw.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A percentage as a ring: the part done in one colour, the rest in the colour of
 * [setColorRemain], with the number in the middle.
 */
class ProgressValueView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private var progress = 0.0
    private val ring = RectF()
    private val donePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(ctx, R.color.progressDone)
    }
    /**
     * Copies donePaint's anti-aliasing and stroke style, then takes its own colour.
     */
    private val remainPaint = Paint(donePaint).apply { color = ContextCompat.getColor(ctx, R.color.colorRemain) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setColorRemain(color: Int) {
        remainPaint.color = color
    }

    /** [progress] in percent (0 to 100). */
    fun setCurrentProgress(progress: Double) {
        this.progress = progress
    }

    override fun onDraw(canvas: Canvas) {
        val size = min(width, height).toFloat()
        val stroke = size / 10
        donePaint.strokeWidth = stroke
        remainPaint.strokeWidth = stroke
        // The ring is inset by one stroke width inside a size-by-size square centred in the view;
        // e.g. a 200x100 view gives size 100, stroke 10, ring (10,10)-(90,90) shifted right by 50.
        ring.set(stroke, stroke, size - stroke, size - stroke)
        ring.offset((width - size) / 2, (height - size) / 2)
        // Percent to degrees: 25 gives a sweep of 90; values outside 0 to 100 are clamped.
        val sweep = (progress.coerceIn(0.0, 100.0) * 3.6).toFloat()
        // The remainder starts where the done arc ends, both measured clockwise from the top (-90
        // degrees).
        canvas.drawArc(ring, -90f + sweep, 360f - sweep, false, remainPaint)
        canvas.drawArc(ring, -90f, sweep, false, donePaint)
        textPaint.textSize = size / 4
        // NaN shows no number; otherwise the clamped value is rounded, e.g. 42.6 shows 43.
        val text = if (progress.isNaN()) "" else progress.coerceIn(0.0, 100.0).roundToInt().toString()
        // Lowering the baseline by a third of the text size roughly centres the digits vertically.
        canvas.drawText(text, width / 2f, height / 2f + textPaint.textSize / 3, textPaint)
    }
}
