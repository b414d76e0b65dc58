/*
 * Draws a distance scale bar with end ticks and a text label near the bottom of the map, against
 * the left or the right edge. Each draw compares the zoom level, centre latitude, base scale times
 * over-zoom factor and unit type with the values cached at the last recompute. Only when one of
 * them changed, or the map asks for a redraw, does it get a rounded length up to barMaxLength, its
 * pixel width and its label from a reused ScaleBar. setBottomMargin moves the bar between
 * recomputes, and invalidate resets the cache.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import app.coords.UnitFormatter
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.LabelRenderer
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.AGeoPoint
import kotlin.math.abs

class ScaleBarLayer(
    ctx: Context,
    private val barMaxLength: Int,
    private val startX: Float,
    private var bottomMargin: Float,
    lineWidth: Float,
    private val alignment: Int,
) : MapLayer() {

    companion object {
        const val ALIGN_RIGHT = 1
    }

    private var scaleCalc: ScaleBar? = null

    private var lastUnits: Int = 0

    private var lastScale = 0f

    private var barLength = 0
    private var barWidth = 0
    private var halfBarWidth = 0

    private var barY = 0f

    private var lastMapView: MapView? = null

    /**
     * Keeps the constructor's margin; bottomMargin itself may later change through
     * setBottomMargin.
     */
    val initialBottomMargin: Float = bottomMargin

    private val linePaint = Paint().apply {
        color = Color.BLACK
        strokeWidth = lineWidth
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }
    private var label = ""
    private val labelRenderer = LabelRenderer(ctx).apply {
        setTextColor(Color.BLACK)
        setHaloColor(Color.LTGRAY)
        setTextSize(ctx.resources.getDimension(DimenIds.textSize))
    }

    private var lastZoomLevel = -1
    private var lastLatitude = -180.0

    private val appContext = ctx.applicationContext

    private val center = AGeoPoint()
    private val tickLength: Float

    private val degToRad = 0.017453292f

    init {
        tickLength = ctx.resources.getDimension(DimenIds.smallGap)
        val tmp = ctx.resources.getDimension(DimenIds.strokeWidth)
        linePaint.setShadowLayer(tmp, tmp, tmp, Color.WHITE)
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {

        val zoomLevel = mapView.zoomLevel
        mapView.getMapCenter(center)
        val v = (mapView as View)
        val y = center.latitude
        val scale = mapView.baseScale * mapView.overZoomFactor
        val newUnits = UnitFormatter.unitType

        // Latitude needs a change of more than 0.1 degrees: moving the centre from 45.00 to 45.05
        // keeps the old bar.
        if (mapView.needsRedraw() || zoomLevel != lastZoomLevel || abs(y - lastLatitude) > 0.1 || scale != lastScale || newUnits != lastUnits) {
            val scaleBar = getScaleForView(mapView, newUnits)
            barLength = scaleBar.findNiceStep(barMaxLength)
            // Width is truncated to Int; halfBarWidth is that halved by a shift, e.g. 151 gives
            // 75.
            barWidth = (barLength / scaleBar.getLength()).toInt()
            halfBarWidth = barWidth shr 1
            label = scaleBar.formatLength(appContext, barLength)
            lastZoomLevel = zoomLevel
            lastLatitude = y
            lastScale = scale
            lastUnits = newUnits
            barY = v.bottom.toFloat() - bottomMargin
            lastMapView = mapView
        }

        if (alignment == ALIGN_RIGHT) {
            drawRightAlignedBar(c, barY, v.width.toFloat())
        } else {
            drawHorizontalBar(c, barY)
        }
    }

    private fun drawHorizontalBar(canvas: Canvas, y: Float) {
        val left = startX
        val right = left + barWidth
        canvas.drawLine(left, y, right, y, linePaint)

        // Ticks reach tickLength above and below the bar, and the label is centred over the bar at
        // the tick tops.
        val ty = y - tickLength
        val by = y + tickLength
        canvas.drawLine(left, ty, left, by, linePaint)
        canvas.drawLine(right, ty, right, by, linePaint)

        val labelX = startX + halfBarWidth
        labelRenderer.draw(canvas, label, labelX, ty)
    }

    private fun drawRightAlignedBar(canvas: Canvas, y: Float, viewWidth: Float) {
        // startX acts as the right margin here: with a view 1080 wide, startX 20 and barWidth 150,
        // the bar runs from 910 to 1060.
        val left = viewWidth - (startX + barWidth)
        val right = left + barWidth
        canvas.drawLine(left, y, right, y, linePaint)

        val ty = y - tickLength
        val by = y + tickLength

        canvas.drawLine(left, ty, left, by, linePaint)
        canvas.drawLine(right, ty, right, by, linePaint)

        labelRenderer.draw(canvas, label, left + halfBarWidth, ty)
    }

    /**
     * Unit type 2 selects miles; any other value selects meters.
     */
    private fun getScaleForView(mapView: MapView, units: Int): ScaleBar =
        getCachedScale(mapView.metersPerPixel, if (units == 2) ScaleBar.DistanceUnit.Miles else ScaleBar.DistanceUnit.Meters)

    /**
     * Reuses the one cached ScaleBar through setLength; a new one is built and cached only when
     * none exists yet or setLength returns null.
     */
    private fun getCachedScale(
        pixelValue: Double,
        units: ScaleBar.DistanceUnit,
    ): ScaleBar =
        scaleCalc?.let { it.setLength(pixelValue, units) } ?: ScaleBar(pixelValue, units).also { scaleCalc = it }

    /**
     * Returns false and changes nothing when the margin is the same; otherwise barY moves at once
     * if a map view has been drawn, or is set on the first draw.
     */
    fun setBottomMargin(bottomMargin: Float): Boolean {
        if (this.bottomMargin == bottomMargin) return false
        this.bottomMargin = bottomMargin
        lastMapView?.let {
            barY = (it as View).bottom.toFloat() - bottomMargin
        }
        return true
    }

    /**
     * Restores the cached keys to their construction values, so the next draw compares against the
     * same values as the very first draw.
     */
    fun invalidate() {
        lastZoomLevel = -1
        lastLatitude = -180.0
        lastUnits = 0
        lastScale = 0f
    }
}
