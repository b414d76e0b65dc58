package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

/**
 * A point marked on an [ElevationProfileView]: a dot at a distance (m) from the start and an
 * elevation (m), with a label beside it; drawn while visible.
 */
class ElevationMarker internal constructor(ctx: Context, private val view: View, distance: Float, elevation: Float) {

    var distance = distance
        private set
    var elevation = elevation
        private set
    var label: String? = null
        private set
    private var visible = true

    private val density = ctx.resources.displayMetrics.density
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(ctx, R.color.elevation_marker)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(ctx, R.color.elevation_marker)
        textSize = 12 * density
    }

    fun isVisible() = visible

    fun setVisible(visible: Boolean) {
        this.visible = visible
        view.invalidate()
    }

    /** Moves the marker to [distance] and [elevation] with the new [label]. */
    fun update(distance: Float, elevation: Float, label: String) {
        this.distance = distance
        this.elevation = elevation
        this.label = label
        view.invalidate()
    }

    /** Draws the dot at ([x], [y]) of the view and the label beside it, on the side with room. */
    internal fun draw(canvas: Canvas, x: Float, y: Float) {
        canvas.drawCircle(x, y, 4 * density, dotPaint)
        label?.let {
            val w = textPaint.measureText(it)
            val tx = if (x + 8 * density + w > view.width) x - 8 * density - w else x + 8 * density
            canvas.drawText(it, tx, (y - 4 * density).coerceAtLeast(textPaint.textSize), textPaint)
        }
    }
}
