package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ColorIds
import data.ElevationDataSet
import java.util.Locale

/**
 * Draws the elevation profile of an [ElevationDataSet]: altitude over distance, the area below
 * filled. The vertical scale fits the altitude range into the view but exaggerates the heights
 * at most by the factor set with [setXyScaleMax]. Points of the profile can be marked
 * ([addMarker]).
 */
class ElevationProfileView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {

    private var dataSet: ElevationDataSet? = null
    private var callback: ElevationDataSet.Callback? = null

    private var xyScaleMax = Double.MAX_VALUE

    /** Pixels per metre of distance and of altitude, and the altitude at the bottom edge. */
    private var xScale = 0.0
    private var yScale = 0.0
    private var baseElevation = 0.0

    /** The exaggeration of the heights against the distances, e.g. "1:4.0". */
    var xyScaleString: String = ""
        private set

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
        color = ContextCompat.getColor(ctx, ColorIds.elevationProfileLine)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(ctx, ColorIds.elevationProfileFill)
    }
    private val line = Path()
    private val fill = Path()
    private val markers = ArrayList<ElevationMarker>()

    /** The greatest exaggeration of the heights against the distances. */
    fun setXyScaleMax(max: Double) {
        xyScaleMax = max
        computeScale()
    }

    /**
     * Shows [ds]; [callback] hears when the view has sized the profile (at once when the view
     * has its size, else when it gets it), or that [ds] has too few elevations to draw.
     */
    fun setElevationDataSet(ds: ElevationDataSet, callback: ElevationDataSet.Callback) {
        dataSet = ds
        this.callback = callback
        computeScale()
    }

    /** Marks the point at [distance] (m) from the start and [elevation] (m) of the profile. */
    fun addMarker(ctx: Context, distance: Float, elevation: Float): ElevationMarker =
        ElevationMarker(ctx, this, distance, elevation).also {
            markers.add(it)
            invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        computeScale()
    }

    private fun computeScale() {
        val ds = dataSet ?: return
        val cb = callback
        if (!ds.hasData()) {
            callback = null
            cb?.onFailed()
            invalidate()
            return
        }
        if (width == 0 || height == 0) return
        val range = (ds.getMaxElevation() - ds.getMinElevation()).coerceAtLeast(1.0)
        xScale = width / ds.getTotalDistance().coerceAtLeast(1.0)
        yScale = minOf(height * 0.9 / range, xScale * xyScaleMax)
        baseElevation = ds.getMinElevation() - (height / yScale - range) / 2
        xyScaleString = String.format(Locale.ROOT, "1:%.1f", yScale / xScale)
        callback = null
        cb?.onComputed(ds)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val ds = dataSet ?: return
        if (!ds.hasData() || yScale == 0.0) return
        line.reset()
        fill.reset()
        fill.moveTo(0f, height.toFloat())
        for (i in ds.distances.indices) {
            val x = (ds.distances[i] * xScale).toFloat()
            val y = (height - (ds.elevations[i] - baseElevation) * yScale).toFloat()
            if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
            fill.lineTo(x, y)
        }
        fill.lineTo((ds.getTotalDistance() * xScale).toFloat(), height.toFloat())
        fill.close()
        canvas.drawPath(fill, fillPaint)
        canvas.drawPath(line, linePaint)
        for (m in markers) {
            if (m.isVisible()) m.draw(canvas, (m.distance * xScale).toFloat(), (height - (m.elevation - baseElevation) * yScale).toFloat())
        }
    }
}
