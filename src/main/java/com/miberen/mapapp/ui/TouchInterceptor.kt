package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AdapterView
import android.widget.ListView

/**
 * A list whose rows can be dragged to another place by their left edge (the first fifth of the
 * row): the [DropListener] hears from where to where; a row dragged out over the right edge is
 * handed to the [RemoveListener].
 */
class TouchInterceptor(ctx: Context, attrs: AttributeSet?) : ListView(ctx, attrs) {

    fun interface DropListener {
        fun drop(from: Int, to: Int)
    }

    fun interface RemoveListener {
        fun remove(which: Int)
    }

    private var dropListener: DropListener? = null
    private var removeListener: RemoveListener? = null
    private var dragFrom = AdapterView.INVALID_POSITION

    fun setDropListener(l: DropListener?) {
        dropListener = l
    }

    fun setRemoveListener(l: RemoveListener?) {
        removeListener = l
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN && ev.x < width / 5f) {
            dragFrom = pointToPosition(ev.x.toInt(), ev.y.toInt())
            if (dragFrom != AdapterView.INVALID_POSITION) return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (dragFrom == AdapterView.INVALID_POSITION) return super.onTouchEvent(ev)
        when (ev.action) {
            MotionEvent.ACTION_UP -> {
                val from = dragFrom
                dragFrom = AdapterView.INVALID_POSITION
                if (ev.x > width) {
                    removeListener?.remove(from)
                } else {
                    val to = pointToPosition(ev.x.toInt().coerceIn(0, width - 1), ev.y.toInt())
                        .takeIf { it != AdapterView.INVALID_POSITION }
                        ?: if (ev.y < 0) 0 else count - 1
                    dropListener?.drop(from, to)
                }
            }
            MotionEvent.ACTION_CANCEL -> dragFrom = AdapterView.INVALID_POSITION
        }
        return true
    }
}
