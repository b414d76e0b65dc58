package com.miberen.mapapp.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * Places label boxes beside their anchor points and draws their backgrounds; shared by
 * [TextLabel] and [TextBubble].
 */
object LabelDrawing {

    /** The outline of a label's background. */
    enum class Shape {
        /** A box with an arrow pointing at the anchor. */
        RectWithArrow,
        Circle,
        RoundedRect
    }

    /**
     * Places a box of [w]×[h] beside the anchor ([x], [y]) as the alignments say, [offset] pixels
     * away from it in each direction that is not centred.
     */
    fun place(x: Float, y: Float, w: Float, h: Float, hAlign: HAlign, vAlign: VAlign, offset: Float, out: RectF): RectF {
        val left = when (hAlign) {
            HAlign.CENTER -> x - w / 2f
            HAlign.RIGHT -> x + offset
        }
        val top = when (vAlign) {
            VAlign.TOP -> y - offset - h
            VAlign.CENTER -> y - h / 2f
            VAlign.BOTTOM -> y + offset
        }
        out.set(left, top, left + w, top + h)
        return out
    }

    /**
     * Draws the background [shape] of [box] (a plain rectangle for null) with [fill] and, when
     * given, [border]. For [Shape.RectWithArrow] an arrow of [arrowWidth]×[arrowHeight] joins the
     * box to ([arrowX], [arrowY]).
     */
    fun drawBackground(
        canvas: Canvas, box: RectF, shape: Shape?, cornerRadius: Float, fill: Paint, border: Paint?,
        arrowX: Float = 0f, arrowY: Float = 0f, arrowWidth: Float = 0f, arrowHeight: Float = 0f
    ) {
        val path = Path()
        when (shape) {
            Shape.Circle -> path.addCircle(box.centerX(), box.centerY(), maxOf(box.width(), box.height()) / 2f, Path.Direction.CW)
            Shape.RoundedRect -> path.addRoundRect(box, box.height() / 2f, box.height() / 2f, Path.Direction.CW)
            else -> path.addRoundRect(box, cornerRadius, cornerRadius, Path.Direction.CW)
        }
        if (shape == Shape.RectWithArrow && arrowHeight > 0f) {
            // the arrow's base lies on the box edge facing the anchor
            val baseY = if (arrowY > box.centerY()) box.bottom else box.top
            val baseX = arrowX.coerceIn(box.left + arrowWidth / 2f, box.right - arrowWidth / 2f)
            val arrow = Path().apply {
                moveTo(baseX - arrowWidth / 2f, baseY)
                lineTo(arrowX, arrowY)
                lineTo(baseX + arrowWidth / 2f, baseY)
                close()
            }
            path.op(arrow, Path.Op.UNION)
        }
        canvas.drawPath(path, fill)
        border?.let { canvas.drawPath(path, it) }
    }
}
