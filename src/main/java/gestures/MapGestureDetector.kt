package gestures

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import kotlin.math.atan2

/**
 * Turns touch events into [GestureListener] calls, and double taps into [onDoubleTap].
 */
class MapGestureDetector(ctx: Context, private val listener: GestureListener) {

    var onDoubleTap: ((x: Float, y: Float) -> Unit)? = null

    private var lastFocusX = 0f
    private var lastFocusY = 0f
    private var lastAngle = Float.NaN

    private val scaleDetector = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
            lastFocusX = d.focusX
            lastFocusY = d.focusY
            return listener.onScaleBegin()
        }

        override fun onScale(d: ScaleGestureDetector): Boolean {
            val moved = listener.onScale(d.focusX, d.focusY, d.scaleFactor, d.focusX - lastFocusX, d.focusY - lastFocusY)
            lastFocusX = d.focusX
            lastFocusY = d.focusY
            return moved
        }

        // the last focus while both fingers were down: the detector's own is the finger still down
        override fun onScaleEnd(d: ScaleGestureDetector) = listener.animateToZoomLevel(lastFocusX, lastFocusY)
    })

    private val gestureDetector = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            listener.onScrollBegin(e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scaleDetector.isInProgress || e2.pointerCount > 1) return false
            return listener.onScroll(-distanceX, -distanceY)
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            onDoubleTap?.invoke(e.x, e.y) ?: return false
            return true
        }
    })

    fun onTouchEvent(ev: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(ev)
        gestureDetector.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (ev.pointerCount == 2 && listener.rotationEnabled) rotate(ev)
            MotionEvent.ACTION_POINTER_UP -> lastAngle = Float.NaN
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lastAngle = Float.NaN
                listener.onPanEnd(ev.x, ev.y)
                listener.onGestureEnd()
            }
        }
        return true
    }

    private fun rotate(ev: MotionEvent) {
        val angle = Math.toDegrees(atan2((ev.getY(1) - ev.getY(0)).toDouble(), (ev.getX(1) - ev.getX(0)).toDouble())).toFloat()
        if (!lastAngle.isNaN()) {
            listener.onRotate((ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2, angle - lastAngle)
        }
        lastAngle = angle
    }
}
