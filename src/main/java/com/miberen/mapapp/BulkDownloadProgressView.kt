package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.min

/**
 * The tiles of the zoom level being cached, as a grid: queued, there, failed, or still to come.
 * Its methods may be called from any thread; they redraw it.
 */
class BulkDownloadProgressView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private val lock = Any()
    private var zoom = -1
    private var startX = 0L
    private var startY = 0L
    private var cols = 0L
    private var rows = 0L

    /** The state of the tiles met so far, by their index in the grid. */
    private val states = HashMap<Long, Int>()

    private val paints = intArrayOf(R.color.tilePending, R.color.tileQueued, R.color.tileAvailable, R.color.tileFailed)
        .map { id -> Paint().apply { color = ContextCompat.getColor(ctx, id) } }

    /** The grid becomes the tiles x [tStartX]..[tEndX], y [tStartY]..[tEndY] of zoom level [index]. */
    fun onBlockProgress(index: Int, tStartX: Long, tStartY: Long, tEndX: Long, tEndY: Long) {
        synchronized(lock) {
            zoom = index
            startX = tStartX
            startY = tStartY
            // across the date line the tiles wrap round from the last column to the first
            cols = (tEndX - tStartX + (1L shl index)) % (1L shl index) + 1
            rows = tEndY - tStartY + 1
            states.clear()
        }
        postInvalidate()
    }

    /** The tile is being loaded. */
    fun onTileLoaded(tx: Long, ty: Long, index: Int) = setState(tx, ty, index, QUEUED)

    fun onTileFileWritten(tx: Long, ty: Long, index: Int, tfPath: String?) =
        setState(tx, ty, index, if (tfPath != null) AVAILABLE else FAILED)

    fun onTileFailed(tx: Long, ty: Long, index: Int) = setState(tx, ty, index, FAILED)

    /** Empties the grid. */
    fun reset() {
        synchronized(lock) {
            zoom = -1
            cols = 0
            rows = 0
            states.clear()
        }
        postInvalidate()
    }

    private fun setState(tx: Long, ty: Long, index: Int, state: Int) {
        synchronized(lock) {
            if (index != zoom) return
            val col = (tx - startX + (1L shl index)) % (1L shl index)
            val row = ty - startY
            if (col in 0 until cols && row in 0 until rows) states[row * cols + col] = state
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        synchronized(lock) {
            if (cols <= 0 || rows <= 0) return
            val cell = min(width.toFloat() / cols, height.toFloat() / rows)
            val left = (width - cell * cols) / 2
            val top = (height - cell * rows) / 2
            canvas.drawRect(left, top, left + cell * cols, top + cell * rows, paints[PENDING])
            for ((i, state) in states) {
                val x = left + (i % cols) * cell
                val y = top + (i / cols) * cell
                canvas.drawRect(x, y, x + cell, y + cell, paints[state])
            }
        }
    }

    private companion object {
        const val PENDING = 0
        const val QUEUED = 1
        const val AVAILABLE = 2
        const val FAILED = 3
    }
}
