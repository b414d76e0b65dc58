package com.miberen.mapapp.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.min

/**
 * Four arrows (up, down, left, right) around a centre; a press on one tells the [CursorListener]
 * its direction, a press on the centre [HitDirection.Center].
 */
class OnScreenCursorsView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    enum class HitDirection { Up, Down, Left, Right, Center }

    interface CursorListener {
        fun onHit(hitDir: HitDirection)
    }

    private var listener: CursorListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val path = Path()

    fun setListener(listener: CursorListener?) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val r = min(cx, cy)
        val a = r / 3f
        path.reset()
        // up, down, left, right: a triangle at each edge, pointing outward
        path.moveTo(cx, cy - r); path.lineTo(cx - a, cy - r + a); path.lineTo(cx + a, cy - r + a); path.close()
        path.moveTo(cx, cy + r); path.lineTo(cx - a, cy + r - a); path.lineTo(cx + a, cy + r - a); path.close()
        path.moveTo(cx - r, cy); path.lineTo(cx - r + a, cy - a); path.lineTo(cx - r + a, cy + a); path.close()
        path.moveTo(cx + r, cy); path.lineTo(cx + r - a, cy - a); path.lineTo(cx + r - a, cy + a); path.close()
        canvas.drawPath(path, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return true
        listener?.onHit(directionOf(event.x - width / 2f, event.y - height / 2f))
        return true
    }

    /** The direction of the offset ([dx], [dy]) from the centre; near the centre, Center. */
    private fun directionOf(dx: Float, dy: Float): HitDirection {
        if (abs(dx) < min(width, height) / 6f && abs(dy) < min(width, height) / 6f) return HitDirection.Center
        return if (abs(dy) >= abs(dx)) {
            if (dy < 0) HitDirection.Up else HitDirection.Down
        } else {
            if (dx < 0) HitDirection.Left else HitDirection.Right
        }
    }
}
