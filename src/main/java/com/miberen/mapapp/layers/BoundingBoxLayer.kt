/*
 * Draws a BBox84 either as an outline or as a mask that hides the map outside the box. draw
 * chooses the path from mode: drawContour projects the four corners and joins them with lines,
 * with an optional label at the centre, while drawMask fills four rectangles that cover the view
 * except the box. setBbox, setText, setFillColor and setMode only change fields, and the next draw
 * reads them. The points, rect, matrix and buffers used while drawing are fields reused on every
 * call rather than created per frame.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import app.coords.MarkerDrawer
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.TextBubble
import com.miberen.mapapp.ColorIds
import res.CommonStrings
import com.miberen.mapapp.DimenIds
import java.util.Comparator
import kotlin.math.abs
import kotlin.math.max

/**
 * Renders a [BBox84] on the map.
 *
 * The bbox is rendered as contour or as mask.
 *
 * @param ctx the Context to get resources from.
 */
class BoundingBoxLayer(
    ctx: Context,
    private var bbox: BBox84? = null,
    text: String? = null,
    contourColor: Int = Color.parseColor("#cc0000cc")
) : MapLayer() {

    /**
     * CONTOUR draws the box edges and the label; MASK paints fillPaint over the view everywhere
     * outside the box.
     */
    enum class DrawMode {
        CONTOUR, MASK
    }

    /**
     * Paint for the four box edges, using the contourColor passed to the constructor.
     */
    private val strokePaint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(DimenIds.lineWidth)
        style = Paint.Style.STROKE
        color = contourColor
        textAlign = Paint.Align.CENTER
        isAntiAlias = true

    }

    private val textPaint = Paint().apply {
        textSize = ctx.resources.getDimension(DimenIds.textSize)
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }

    /**
     * Used only by drawMask. It is opaque white until setFillColor replaces the color.
     */
    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    /**
     * Every geoToScreen call below overwrites this one point, so each result is copied out before
     * the next projection.
     */
    private val scratchPoint = geom.PixelPoint()
    private val rect = RectF()

    private val topLeftGeo = AGeoPoint()
    private val bottomRightGeo = AGeoPoint()
    private val spareGeoA = AGeoPoint()
    private val spareGeoB = AGeoPoint()
    private val spareBuffer = FloatArray(2)
    /**
     * Starts as CONTOUR, so a new layer draws an outline until setMode(MASK) is called.
     */
    private var mode = DrawMode.CONTOUR

    override fun getTitle(ctx: Context) = ctx.getString(CommonStrings.boundingBox)

    private val helper = MarkerDrawer()

    private val matrix = Matrix()
    private val pointBuffer = FloatArray(2)
    private val path = Path()
    private val cornerA = geom.PixelPoint()
    private val cornerB = geom.PixelPoint()
    private val cornerC = geom.PixelPoint()
    private val cornerD = geom.PixelPoint()
    private val distanceComparator = DistanceComparator()

    private val label = TextBubble(
        ctx,
        text,
        ctx.resources.getDimension(DimenIds.labelTextSize),
        Color.BLACK,
        ContextCompat.getColor(ctx, ColorIds.labelBackground)

    )

    /**
     * Draws the BBox contour
     */
    private fun drawContour(aCanvas: Canvas, mapView: MapView) {
        // No box set yet means nothing is drawn.
        val bbox = bbox ?: return

        // get the coordinates...
        val n = bbox.north
        val s = bbox.south
        val w = bbox.west
        val e = bbox.east

        var x1: Float
        var y1: Float
        var x2: Float
        var y2: Float
        var x3: Float
        var y3: Float
        var x4: Float
        var y4: Float

        // ... project the four corners and draw
        mapView.geoToScreen(n, w, scratchPoint)
        x1 = scratchPoint.x
        y1 = scratchPoint.y
        mapView.geoToScreen(n, e, scratchPoint)
        x2 = scratchPoint.x
        y2 = scratchPoint.y
        mapView.geoToScreen(s, w, scratchPoint)
        x3 = scratchPoint.x
        y3 = scratchPoint.y
        mapView.geoToScreen(s, e, scratchPoint)
        x4 = scratchPoint.x
        y4 = scratchPoint.y

        aCanvas.drawLine(x1, y1, x2, y2, strokePaint)
        aCanvas.drawLine(x2, y2, x4, y4, strokePaint)
        aCanvas.drawLine(x4, y4, x3, y3, strokePaint)
        aCanvas.drawLine(x3, y3, x1, y1, strokePaint)

        // This local shadows the label field, which is why the bubble is reached through
        // this@BoundingBoxLayer below. Null or blank text draws no label.
        val label = label.text
        if (label != null && !label.isBlank()) {
            // The centre is the midpoint of the NW–SE diagonal. For example, corners (100, 50) and
            // (300, 250) give (200, 150).
            rect.set(x1, y1, x4, y4)
            val x = rect.centerX()
            val y = rect.centerY()
            this@BoundingBoxLayer.label.draw(aCanvas, x, y)
        }
    }

    /**
     * Draws a mask around the bbox (inside is rendered transparent)
     */
    private fun drawMask(aCanvas: Canvas, mapView: MapView) {
        val bbox = bbox
        if (bbox != null) {
            // get the coordinates from the bbox
            val a = bbox.fillNorthWest(topLeftGeo)
            val b = bbox.fillSouthEast(bottomRightGeo)

            // translate geo coordinates to actual view coordinates
            mapView.geoToScreen(a, scratchPoint)
            rect.left = scratchPoint.x
            rect.top = scratchPoint.y
            mapView.geoToScreen(b, scratchPoint)
            rect.right = scratchPoint.x
            rect.bottom = scratchPoint.y
            val w = (mapView as View).width
            val h = mapView.height
            val top = rect.top
            val bottom = rect.bottom
            val left = rect.left
            val right = rect.right
            val translateX: Float
            val translateY: Float

            // Maps the origin through the canvas's current matrix and negates it, so the mask
            // rects start at the view's top-left corner in canvas coordinates. For example, a
            // translation of (40, 20) gives translateX -40, and the right edge becomes w - 40.
            pointBuffer[0] = 0f
            pointBuffer[1] = 0f
            aCanvas.getMatrix(matrix)
            matrix.mapPoints(pointBuffer)

            translateX = -pointBuffer[0]
            translateY = -pointBuffer[1]

            // draw the four rects that make up the mask
            aCanvas.drawRect(translateX, translateY, w - pointBuffer[0], top, fillPaint)
            aCanvas.drawRect(
                translateX,
                bottom,
                w - pointBuffer[0],
                h - pointBuffer[1],
                fillPaint
            )
            aCanvas.drawRect(translateX, top, left, bottom, fillPaint)
            aCanvas.drawRect(right, top, w - pointBuffer[0], bottom, fillPaint)
        }
    }

    /**
     * Only mode decides what is drawn; drawTarget and matrix are not read here.
     */
    override fun draw(
        c: Canvas,
        mapView: MapView,
        drawTarget: MapLayer.DrawTarget,
        matrix: Matrix?
    ) {
        when (mode) {
            DrawMode.MASK -> drawMask(c, mapView)
            DrawMode.CONTOUR -> drawContour(c, mapView)
        }
    }

    fun setBbox(bbox: BBox84) {
        synchronized(bbox) {
            this.bbox = bbox
        }
    }


    /**
     * Sets the label text.
     */
    fun setText(aText: String?) {
        label.text = aText
    }

    /**
     * Sets the fill color.
     */
    fun setFillColor(aColor: Int) {
        fillPaint.color = aColor
    }

    /**
     * Sets the draw mode.
     */
    fun setMode(aMode: DrawMode) {
        mode = aMode
    }

    /**
     * Orders points by their squared distance from (refX, refY). A farther lhs gives a positive
     * result. For example, with reference (0, 0), lhs (3, 4) at 25 and rhs (1, 1) at 2, the result
     * is 25.
     */
    private class DistanceComparator : Comparator<geom.PixelPoint> {

        /**
         * The reference point starts at the origin until a caller sets it.
         */
        var refX: Float = 0f

        var refY: Float = 0f

        fun compareDistance(lhs: geom.PixelPoint, rhs: geom.PixelPoint): Int {
            val a = abs(lhs.x - refX)
            val b = abs(lhs.y - refY)
            val distA = a * a + b * b

            val c = abs(rhs.x - refX)
            val d = abs(rhs.y - refY)
            val distB = c * c + d * d

            val max = max(distA, distB)
            return if (distA > distB) max.toInt() else (-max).toInt()
        }

        override fun compare(lhs: geom.PixelPoint, rhs: geom.PixelPoint) = compareDistance(lhs, rhs)
    }

}
