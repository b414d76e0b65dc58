/*
 * Draws a dashed line from the current location to a target, the target's icon, and optionally a
 * rounded label with the distance, placed near the current location and pushed toward the target.
 * setTarget stores the target. setCurrentLocation stores the location and, when showLabel is set
 * and a target exists, formats the distance and measures the padded label size. draw reads these
 * fields, so the label text changes only on a location update that comes after a target is set.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import coords.ColorUtils
import app.coords.DistanceFormatter
import app.coords.UnitFormatter
import com.miberen.mapapp.MapIconDrawer
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ui.PaintStyles
import com.miberen.mapapp.DimenIds

/**
 * Shows the distance to a target point as a label at the point of the current location.
 * If <code>showLabel</code> is false, the label won't be shown and only the line drawn to the target.
 */
class TargetDistanceLayer(
    ctx: Context,
    private val targetMapIcon: MapIconDrawer.MapIcon2,
    color: Int,
    textSize: Float,
    private val showLabel: Boolean
) : MapLayer() {

    /**
     * draw does nothing while either location is null.
     */
    private var currentLocation: Location? = null
    private var targetLocation: Location? = null
    /**
     * Formatted distance text, still null until setCurrentLocation runs with a target present.
     */
    private var label: String? = null

    private val linePaint = Paint().apply {
        strokeWidth = ctx.resources.getDimension(DimenIds.lineWidth)
        this.color = color
        isAntiAlias = true
        // The line is drawn as a path, which a fill paint leaves invisible.
        style = Paint.Style.STROKE
    }

    private val labelPaint = Paint().apply {
        this.color = Color.WHITE
        this.textSize = textSize
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
    }

    /**
     * Tinted by ColorUtils.withAlpha from the line color, then set to alpha 153 of 255, about 60%
     * opaque.
     */
    private val labelBackgroundPaint = Paint().apply {
        this.color = ColorUtils.withAlpha(color)
        isAntiAlias = true
        alpha = 153
    }

    private val iconDrawer = MapIconDrawer(ctx)

    private val currentPoint = geom.PixelPoint()
    private val targetPoint = geom.PixelPoint()
    private val lineStartPoint = geom.PixelPoint()
    private val lineEndPoint = geom.PixelPoint()
    /**
     * Filled in setCurrentLocation. draw reads only its width and height.
     */
    private val textBoundsRect = Rect()
    private val labelRect = RectF()
    private val appContext = ctx.applicationContext
    private val distanceFormatter = DistanceFormatter()
    private val originVector = geom.Vector()
    private val deltaVector = geom.Vector()

    /**
     * cornerRadius rounds the label corners and also pads the text bounds. minLabelDistance is how
     * far the label sits from the current point, and twice it is the shortest on-screen line that
     * still gets a label.
     */
    private val cornerRadius: Float
    private val minLabelDistance: Float
    private val path = Path()

    init {
        cornerRadius = ctx.resources.getDimension(DimenIds.cornerRadius)
        minLabelDistance = ctx.resources.getDimension(DimenIds.labelOffset)
        val dashSize = ctx.resources.getDimension(DimenIds.dashLength)
        linePaint.pathEffect = PaintStyles.dashPathEffect(dashSize)

        // updateLabelSize(400) stood here, but no such function exists: the label's size is
        // measured from its text in setCurrentLocation.
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        currentLocation?.let { curLoc ->
            targetLocation?.let { targetLoc ->

                val valid = mapView.lineToPixels(
                    curLoc.latitude,
                    curLoc.longitude,
                    targetLoc.latitude,
                    targetLoc.longitude,
                    lineStartPoint,
                    lineEndPoint,
                    true
                )
                if (valid) {
                    // The path is reset each frame so segments from earlier frames do not build
                    // up.
                    path.reset()
                    path.moveTo(lineStartPoint.x, lineStartPoint.y)
                    path.lineTo(lineEndPoint.x, lineEndPoint.y)
                    c.drawPath(path, linePaint)

                    // Both real endpoints are projected separately from the line ends; the icon
                    // and the label anchor on these points.
                    mapView.geoToScreen(curLoc, currentPoint)
                    mapView.geoToScreen(targetLoc, targetPoint)

                    iconDrawer.draw(c, targetMapIcon, targetPoint.x, targetPoint.y)

                    label?.let { labelStr ->
                        if (showLabel) {
                            // deltaVector becomes the on-screen vector from the current point to
                            // the target.
                            originVector.set(currentPoint.x, currentPoint.y)
                            deltaVector.set(targetPoint.x, targetPoint.y)
                            deltaVector.subtract(originVector)
                            val vLen = deltaVector.length()
                            // For example, with minLabelDistance 40 the line must be longer than
                            // 80 px. Current (100, 100) and target (100, 300) give length 200 and
                            // a unit vector (0, 1) scaled to 40, so the label centre is at (100,
                            // 140).
                            if (vLen > minLabelDistance * 2.0) {
                                deltaVector.normalize().setLength(minLabelDistance.toDouble())
                                val xPos = (currentPoint.x + deltaVector.x).toFloat()
                                val yPos = (currentPoint.y + deltaVector.y).toFloat()
                                // The label box is centred on (xPos, yPos) and sized from the
                                // padded text bounds.
                                val halfWidth = textBoundsRect.width() / 2f
                                val halfHeight = textBoundsRect.height() / 2f
                                labelRect.set(
                                    xPos - halfWidth,
                                    yPos - halfHeight,
                                    xPos + halfWidth,
                                    yPos + halfHeight
                                )
                                c.drawRoundRect(
                                    labelRect,
                                    cornerRadius,
                                    cornerRadius,
                                    labelBackgroundPaint
                                )
                                // Shifts the baseline down by half the text size and up by half
                                // the corner radius so the text sits roughly centred in the box.
                                c.drawText(
                                    labelStr,
                                    xPos,
                                    yPos - cornerRadius / 2f + labelPaint.textSize / 2f,
                                    labelPaint
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the location is stored. The label shown comes from the distance computed in the next
     * setCurrentLocation.
     */
    fun setTarget(target: Location, label: String) {
        targetLocation = target
    }

    fun setCurrentLocation(loc: Location) {
        currentLocation = loc

        if (showLabel) {
            targetLocation?.let { targetLoc ->
                val distance = loc.distanceTo(targetLoc)
                // Location.distanceTo gives metres, which the default unit formatter turns into
                // display text.
                label = UnitFormatter.formatDistanceDefault(distance.toDouble(), distanceFormatter).format(appContext)
                // label was assigned on the line above, so it is non-null here.
                labelPaint.getTextBounds(label, 0, label!!.length, textBoundsRect)
                // A negative inset grows the rect by cornerRadius on each side. For example,
                // 100×30 text with radius 8 becomes 116×46.
                textBoundsRect.inset(-cornerRadius.toInt(), -cornerRadius.toInt())
            }
        }
    }


}
