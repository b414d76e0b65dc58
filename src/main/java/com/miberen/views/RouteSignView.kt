/*
 * setTurnInstruction copies the instruction's type and angle and invalidates; onDraw then works
 * only from those two fields and the view's current size.
 */
package com.miberen.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.miberen.mapapp.model.IRouteTurnInstruction
import com.miberen.mapapp.model.RouteInstruction.TurnType

/**
 * The sign of a turn instruction: an arrow turned by the instruction's angle (up: straight on),
 * a disc where the route arrives (finish, via point).
 */
class RouteSignView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private var turnType = TurnType.Undefined
    private var angle = 0.0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = 0xFF202020.toInt()
    }
    private val arrow = Path()

    fun setTurnInstruction(instruction: IRouteTurnInstruction) {
        turnType = instruction.turnType
        angle = instruction.angle
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width, height).toFloat()
        // An unmeasured view, with zero width or height, draws nothing.
        if (size <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        // The stroke scales with the smaller side, e.g. 10 for a 100-pixel view.
        paint.strokeWidth = size / 10
        if (turnType == TurnType.Finish || turnType == TurnType.ViaReached) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cx, cy, size / 4, paint)
            // The shared paint is put back to STROKE because the arrow branch draws with it on
            // later frames.
            paint.style = Paint.Style.STROKE
            return
        }
        // The shaft runs from r below to r above the centre, and the head's strokes end r/2 left
        // and right and r/2 above it; size 100 gives r 40.
        val r = size * 0.4f
        arrow.reset()
        arrow.moveTo(cx, cy + r)
        arrow.lineTo(cx, cy - r)
        arrow.moveTo(cx - r / 2, cy - r / 2)
        arrow.lineTo(cx, cy - r)
        arrow.lineTo(cx + r / 2, cy - r / 2)
        canvas.save()
        // Rotates clockwise about the centre, so an angle of 90 points right; restore keeps the
        // rotation out of later drawing.
        canvas.rotate(angle.toFloat(), cx, cy)
        canvas.drawPath(arrow, paint)
        canvas.restore()
    }
}
