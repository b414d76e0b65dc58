/*
 * Draws a centered crosshair on the map canvas: four arm lines and a dot, each stroked twice so
 * that an inner paint sits on top of an outer paint. It can also write the map-center coordinates
 * as a text label. The view size and center are captured lazily on the first draw, because the
 * view's dimensions are only read there. getCenterPoint and isInitialized expose that captured
 * center, so callers see zeros and false until draw has run once.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.view.View
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.AGeoPoint
import kotlin.math.min

/**
 * Draw a crosshair (+) in the center of the screen.
 */
class CrosshairLayer(
    ctx: Context,
    private val coordFormatter: CoordinateFormatter?,
    innerStrokeWidth: Float,
    innerColor: Int,
    outerStrokeWidth: Float,
    outerColor: Int,
    private val showLabel: Boolean,
    private val labelY: Int,
    textSize: Float,
    textAlign: Paint.Align?,
    private val labelBackground: Boolean
) : MapLayer() {

    /**
     * Screen center, captured on the first draw. It stays 0 until then, and that is what
     * getCenterPoint returns before initialization.
     */
    private var screenX = 0f
    private var screenY = 0f
    private var initialized = false

    private val innerPaint = Paint().apply {
        strokeWidth = innerStrokeWidth
        color = innerColor
    }

    private val outerPaint = Paint().apply {
        strokeWidth = outerStrokeWidth
        color = outerColor
        isAntiAlias = true
        strokeCap = Paint.Cap.ROUND
    }

    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    private var centerX = 0f
    private var centerY = 0f

    private val labelBgColor = Color.parseColor("#c8454545")
    private val reusableGeoPoint = AGeoPoint(0.0, 0.0)

    /**
     * Created in init only when showLabel is true, and textBounds only when labelBackground is
     * also true. draw reads these fields only under the same conditions, so the lateinit fields
     * are not touched before they are set.
     */
    private lateinit var textPaint: Paint
    private lateinit var textBounds: Rect

    private lateinit var backgroundPaint: Paint

    private val gapPx: Int

    private val innerGapPx: Int

    private val lineLengthPx: Int

    /**
     * Constructor without coordinate formatter and label.
     */
    constructor(
        ctx: Context,
        innerStrokeWidth: Float, innerColor: Int, outerStrokeWidth: Float, outerColor: Int,
        labelY: Int = 0, textSize: Float = 0f, textAlign: Paint.Align? = null, labelBackground: Boolean = false
    ) : this(
        ctx,
        null,
        innerStrokeWidth,
        innerColor,
        outerStrokeWidth,
        outerColor,
        false,
        labelY,
        textSize,
        textAlign,
        labelBackground
    )

    /**
     * getDimensionPixelSize converts the dimension resources to whole device pixels once, at
     * construction.
     */
    init {
        val res = ctx.resources
        gapPx = res.getDimensionPixelSize(DimenIds.crosshair_gap)
        innerGapPx = res.getDimensionPixelSize(DimenIds.crosshair_inner_gap)
        lineLengthPx = res.getDimensionPixelSize(DimenIds.crosshair_line_length)

        if (showLabel) {
            textPaint = Paint().apply {
                typeface = Typeface.MONOSPACE
                color = Color.parseColor("#fffcfcfc")
                setTextAlign(textAlign)
                isAntiAlias = true
                setTextSize(textSize)
            }

            if (labelBackground) {
                textBounds = Rect()
            }

            backgroundPaint = Paint().apply {
                color = labelBgColor
                style = Paint.Style.FILL
            }

        }
        zIndex = 900
    }

    /**
     * Draws the same segment twice, outer first and inner over it, so a wider outer stroke shows
     * as a border around the inner line.
     */
    private fun drawCrossLine(canvas: Canvas, x0: Float, y0: Float, x1: Float, y1: Float) {
        canvas.drawLine(x0, y0, x1, y1, outerPaint)
        canvas.drawLine(x0, y0, x1, y1, innerPaint)
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        // The size is read only while viewWidth is 0. If the view still reports zero width, the
        // check repeats on the next draw. Once a nonzero width is stored, later resizes are not
        // picked up.
        if (viewWidth == 0) {
            viewWidth = (mapView as View).width
            viewHeight = (mapView as View).height

            screenX = viewWidth / 2f
            centerX = screenX

            screenY = viewHeight / 2f
            centerY = screenY
            initialized = true
        }

        // The label is shown only at zoom levels at or above uniqueTileZoomLevel. With a null
        // formatter the text is empty.
        if (showLabel && mapView.zoomLevel >= mapView.uniqueTileZoomLevel) {
            mapView.getMapCenter(reusableGeoPoint)
            val coordStr = coordFormatter?.let {
                it.formatCoords(reusableGeoPoint.latitude, reusableGeoPoint.longitude)
            } ?: ""

            // The background branch draws the text left-aligned at x 6, inside a box from x 3 to
            // 12 plus the text width. The box spans the text height plus 3 px above and below
            // labelY. For example, bounds of 100×20 and labelY 50 give the box (3, 27, 112, 73)
            // and baseline 60, which centers the text vertically on labelY.
            if (labelBackground) {
                textPaint.getTextBounds(coordStr, 0, coordStr.length, textBounds)
                val textHeightHalf = textBounds.height() shr 1
                c.drawRect(
                    3f,
                    (labelY - textBounds.height() - 3).toFloat(),
                    (12 + textBounds.width()).toFloat(),
                    (labelY + textBounds.height() + 3).toFloat(),
                    backgroundPaint
                )
                c.drawText(coordStr, 6f, (labelY + textHeightHalf).toFloat(), textPaint)
            } else {
                // Without a background, the text is anchored at the horizontal center, and the
                // paint's alignment decides which part of the text sits there. The baseline is at
                // labelY.
                c.drawText(coordStr, centerX, labelY.toFloat(), textPaint)
            }
        }

        // The arm length is lineLengthPx, capped so that arms plus both gaps fit in half the
        // shorter view side. For example, 1080×1920 with gaps 10 and 20 and length 100 gives
        // min(100, 540-30) = 100. gapPx only shrinks the cap, while arms start innerGapPx from the
        // center.
        val halfLength = min(lineLengthPx, (min(viewWidth, viewHeight) shr 1) - innerGapPx - gapPx)
        drawCrossLine(
            c,
            centerX - innerGapPx,
            centerY,
            (centerX - innerGapPx - halfLength),
            centerY
        )
        drawCrossLine(
            c,
            (centerX + innerGapPx),
            centerY,
            (centerX + innerGapPx + halfLength),
            centerY
        )
        drawCrossLine(
            c,
            centerX,
            (centerY - innerGapPx),
            centerX,
            (centerY - innerGapPx - halfLength)
        )
        drawCrossLine(
            c,
            centerX, (centerY + innerGapPx),
            centerX,
            (centerY + innerGapPx + halfLength)
        )
        // draw the center point
        c.drawPoint(centerX, centerY, outerPaint)
        // The center point is drawn with the round-capped outer paint first, then with the inner
        // paint on top.
        c.drawPoint(centerX, centerY, innerPaint)
    }

    /**
     * Fills the given Point, or a new one, with the truncated center. It returns (0,0) until draw
     * has initialized the center.
     */
    fun getCenterPoint(reuse: Point?): Point {
        val re = reuse ?: Point()
        re.set(screenX.toInt(), screenY.toInt())
        return re
    }

    fun isInitialized() = initialized

}
