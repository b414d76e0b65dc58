/*
 * Supplies graticule layers with resource-loaded colours, density-derived text and tick sizes, and
 * three stroke paints built one from another: a solid one, a faded copy with another colour, and a
 * dashed copy of the faded one. Subclasses pick a paint by an integer style through paintFor or
 * drawLineSegment, and they share startPoint and endPoint as scratch output. setLineColor and
 * setLineWidth update all three paints together.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path

import androidx.core.content.ContextCompat

import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.BBox84

import geom.PixelPoint

import com.miberen.mapapp.DimenIds

/**
 * Base layer for graticule layers. Provides common pre-arranged paints and other drawing relevant properties.
 */
abstract class AbstractGraticuleLayer protected constructor(ctx: Context) : MapLayer() {

    private val applicationContext = ctx.applicationContext
    /**
     * Subclasses fill this with the visible bounding box before drawing.
     */
    val bounds = BBox84()

    /**
     * Scratch points that each pixel conversion overwrites, so their values hold only until the
     * next conversion.
     */
    val startPoint = PixelPoint()
    val endPoint = PixelPoint()
    /**
     * Reused for every path-drawn segment and reset first, so one segment never carries over into
     * the next.
     */
    private val linePath = Path()
    var density: Float
        private set
    var textSize: Float
    var tickLength: Float
    var labelOffset: Float
    val labelColor: Int
    val labelColorAlt: Int
    val labelHaloColorAlt: Int
    val labelHaloColor: Int
    val lineColor: Int
    val lineColorFaded: Int
    val gridColor: Int
    val gridColorFaded: Int

    /** The least distance between two grid labels. */
    var labelSpacing = 0f

    private val solidPaint: Paint
    private val fadedPaint: Paint
    private val dashedPaint: Paint

    init {
        val r = ctx.resources
        this.density = r.getDimension(DimenIds.graticule_density)
        // Text size and tick length follow density in fixed ratios, e.g. density 2 gives text size
        // 5 and tick length 10; onDensityChanged reapplies the same ratios.
        this.textSize = this.density * 2.5f
        this.tickLength = this.density * 5
        this.labelOffset = r.getDimension(MapDimenIds.graticule_label_offset)
        this.labelColor = ContextCompat.getColor(ctx, ColorIds.graticule_label)
        this.labelColorAlt = ContextCompat.getColor(ctx, ColorIds.graticule_label_alt)
        this.labelHaloColorAlt = ContextCompat.getColor(ctx, ColorIds.graticule_label_halo_alt)
        this.labelHaloColor = ContextCompat.getColor(ctx, ColorIds.graticule_label_halo)

        this.lineColor = ContextCompat.getColor(ctx, ColorIds.graticule_line)
        this.lineColorFaded = ContextCompat.getColor(ctx, ColorIds.graticule_line_faded)

        this.gridColor = ContextCompat.getColor(ctx, ColorIds.graticule_grid)
        this.gridColorFaded = ContextCompat.getColor(ctx, ColorIds.graticule_grid_faded)

        val solids = Paint().apply {
            this.style = Paint.Style.STROKE
            this.color = lineColor
            this.strokeWidth = r.getDimension(DimenIds.graticule_line_width)
            this.isAntiAlias = true
        }

        this.solidPaint = solids
        // The copy constructor takes over stroke style, width and anti-aliasing, so only the
        // colour differs.
        this.fadedPaint = Paint(this.solidPaint).apply {
            this.color = lineColorFaded
        }
        this.dashedPaint = Paint(this.fadedPaint).apply {
            val width = r.getDimension(DimenIds.graticule_line_width)
            // Dash and gap lengths both equal the line width, e.g. width 2 gives 2 px dashes with
            // 2 px gaps.
            this.pathEffect = DashPathEffect(floatArrayOf(width, width), 0f)
        }
    }

    /**
     * Style 0 selects solid, 1 faded, and any other value, including negatives, the dashed paint.
     */
    protected fun paintFor(style: Int) = when (style) {
        0 -> solidPaint
        1 -> fadedPaint
        else -> dashedPaint
    }

    open fun onDensityChanged(density: Float) {
        this.density = density
        this.textSize = this.density * 2.5f
        this.tickLength = this.density * 5
    }

    open fun setLineColor(color: Int) {
        solidPaint.color = color
        fadedPaint.color = color
        // Alpha is set after the colour because setting a colour also replaces the alpha; 204 of
        // 255 keeps these two paints at 80 % opacity.
        fadedPaint.alpha = 204
        dashedPaint.color = color
        dashedPaint.alpha = 204
    }

    open fun setLineWidth(width: Float) {
        solidPaint.strokeWidth = width
        fadedPaint.strokeWidth = width
        // the dashed lines take the width too, not only their dash pattern
        dashedPaint.strokeWidth = width
        dashedPaint.pathEffect = DashPathEffect(floatArrayOf(width, width), 0f)
    }

    /** Scales the layer's labels by [factor]; the base draws none. */
    open fun setScale(factor: Float) {
    }

    /**
     * Draws a line from ([x1], [y1]) to ([x2], [y2]).
     *
     * @param style The [Paint] style to be used.
     */
    fun drawLineSegment(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, style: Int) {
        val paint = paintFor(style)
        // Styles below 3 go through drawLine, so style 2 is dashed that way too; 3 and above draw
        // the same dashed paint as a path.
        if (style < 3) {
            canvas.drawLine(x1, y1, x2, y2, paint)
        } else {
            with(linePath) {
                reset()
                moveTo(x1, y1)
                lineTo(x2, y2)
                canvas.drawPath(this, paint)
            }
        }
    }

    fun drawSegment(canvas: Canvas, start: PixelPoint, end: PixelPoint, style: Int) {
        drawLineSegment(canvas, start.x, start.y, end.x, end.y, style)
    }

}
