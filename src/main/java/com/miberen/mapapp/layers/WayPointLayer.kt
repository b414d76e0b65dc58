package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import android.os.Bundle
import android.text.Layout
import android.view.View
import androidx.core.content.ContextCompat
import app.coords.DistanceFormatter
import app.coords.GeoCalculator
import app.coords.UnitFormatter
import geom.PixelPoint
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.LabelDrawing
import com.miberen.mapapp.ui.TextBubble
import com.miberen.mapapp.ui.VAlign

/**
 * Shows a way point as a circle with a text bubble.
 *
 * Use [setCalloutWidth] to define how wide the way point callout bubble should be.
 *
 * Use [onLocationChanged] to update the distance and/or bearing shown in the [callout].
 *
 * Use [refresh] to rebuild the text of the [callout] from the way point's data.
 *
 * @param ctx Context
 * @param color The color of the way point circle.
 * @param radius Radius of the way point circle.
 * @param calloutWidth The width of the callout bubble.
 * @param elevationLabel Label put in front of the elevation. No label is shown if null.
 * @param distanceLabel Label put in front of the distance. No label is shown if null.
 * @param bearingLabel Label put in front of the bearing. No label is shown if null.
 */
class WayPointLayer(
    private val ctx: Context,
    color: Int,
    private val radius: Float,
    calloutWidth: Float,
    private val elevationLabel: String?,
    private val distanceLabel: String?,
    private val bearingLabel: String?,
) : MapLayer() {

    /**
     * The way point itself. Its data is updated via [onLocationChanged], it is set via [restoreState].
     */
    private var waypoint: WayPoint? = null

    /**
     * Flag to indicate if distance information is used when [onLocationChanged] gets called.
     */
    private var withDistance: Boolean = true

    /**
     * Flag to indicate if bearing information is used when [onLocationChanged] gets called.
     */
    private var withBearing: Boolean = true

    /**
     * The paint, used to draw the marker
     */
    private val markerPaint: Paint = Paint()

    /**
     * The paint used to draw the marker border
     */
    private val haloPaint: Paint

    /**
     * The halo has twice the marker radius and is drawn first, so the marker covers its middle and
     * leaves a ring as wide as the radius (radius 6 gives a halo of 12).
     */
    private val outerRadius = radius * 2f

    /**
     * The border paint of the callout.
     */
    private val strokePaint: Paint

    private val calculator = GeoCalculator()

    /**
     * The callout for the way point.
     */
    private val callout: TextBubble

    private val screenPoint = PixelPoint()

    private val formatter = DistanceFormatter()

    private val minWidth: Int

    private val maxWidth: Int

    private val padding: Int

    init {
        markerPaint.apply {
            isAntiAlias = true
            this.color = color
        }
        // Copies the marker paint, so anti-aliasing carries over; only the color is replaced.
        haloPaint = Paint(markerPaint).apply {
            this.color = ContextCompat.getColor(ctx, ColorIds.haloColor)
        }

        strokePaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            this.color = ContextCompat.getColor(ctx, ColorIds.strokeColor)
            strokeWidth = ctx.resources.getDimension(DimenIds.strokeWidth)
        }

        // TextBubble takes the text size and the text and fill colours; the width goes to setWidth
        // and the arrow's distance from the point to setLabelOffset.
        callout = TextBubble(
            ctx, null, ctx.resources.getDimension(DimenIds.textSize),
            ContextCompat.getColor(ctx, ColorIds.bubbleText),
            ContextCompat.getColor(ctx, ColorIds.bubbleFill),
            Layout.Alignment.ALIGN_CENTER, HAlign.CENTER, VAlign.TOP
        ).apply {
            setWidth(calloutWidth)
            setShape(LabelDrawing.Shape.RectWithArrow)
            setBorderPaint(strokePaint)
            val arrowSize = ctx.resources.getDimension(DimenIds.arrowSize)
            arrowWidth = arrowSize
            arrowHeight = arrowSize
            setLabelOffset(arrowSize / 2)
            withArrow = true
        }

        ctx.resources.apply {
            minWidth = getDimensionPixelSize(DimenIds.minWidth)
            // maxWidth and padding both read the smallGap dimension.
            maxWidth = getDimensionPixelSize(DimenIds.smallGap)
            padding = maxWidth
        }

        updateInterval = 500
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        waypoint?.apply {
            mapView.geoToScreen(location, screenPoint)

            // Points in the top quarter of the view switch the callout to BOTTOM alignment (height
            // 800: y below 200); all others use TOP.
            callout.vAlign =
                if (screenPoint.y < (mapView as View).height * 0.25) VAlign.BOTTOM else VAlign.TOP
            // Circles are drawn at the origin after translating to the point. The callout is drawn
            // after restore because it takes absolute screen coordinates.
            c.save()
            c.translate(screenPoint.x, screenPoint.y)
            c.drawCircle(0f, 0f, outerRadius, haloPaint)

            c.drawCircle(0f, 0f, radius, markerPaint)
            c.restore()
            callout.draw(c, screenPoint.x, screenPoint.y)
        }
    }

    /**
     * Sets the text of the callout.
     *
     * @param point The waypoint to use
     * @param text The text to show. If null, the text is built from the way point's data.
     */
    private fun updateText(point: WayPoint, text: String?) {
        // A non-null text is used as given. Otherwise, each part below is added on its own line:
        // name, note, elevation, distance, bearing, then "dk_ai".
        callout.text = text ?: StringBuilder().apply {
            append(point.name)
            if (!point.note.isNullOrBlank()) {
                append("\n")
                append(point.note)
            }
            // WayPoint keeps its elevation as the altitude (AltitudePoint)
            if (point.hasAltitude) {
                append("\n")
                elevationLabel?.let {
                    append("$it: ")
                }
                append(
                    UnitFormatter.formatElevation(
                        point.altitude.toDouble(),
                        formatter
                    ).format(ctx)
                )
            }
            // The casts assume "dk_d" and "dk_b" hold Double and "dk_ai" holds String. Any other
            // type throws ClassCastException.
            if (point.hasData("dk_d")) {
                append("\n")
                distanceLabel?.let {
                    append("$it: ")
                }
                append(
                    UnitFormatter.formatDistanceDefault(
                        point.getData("dk_d") as Double,
                        formatter
                    ).format(ctx)
                )
            }
            if (point.hasData("dk_b")) {
                append("\n")
                bearingLabel?.let {
                    append("$it: ")
                }
                append(
                    UnitFormatter.formatBearing(
                        (point.getData("dk_b") as Double).toFloat(),
                        formatter
                    ).format(ctx, DistanceFormatter.Style.SHORT)
                )
            }
            if (point.hasData("dk_ai")) {
                append("\n")
                append(point.getData("dk_ai") as String)
            }
        }.toString()
    }

    private fun updateWithLocation(
        loc: Location,
        withDistance: Boolean,
        withBearing: Boolean,
    ): Boolean {
        // Returns false and changes nothing when no way point is set.
        return waypoint?.let {
            // Locks the way point so its new distance and bearing data and the rebuilt text are
            // produced together.
            synchronized(it) {
                if (withDistance) {
                    it.putData("dk_d", calculator.distanceTo(loc, it.location))
                }
                if (withBearing) {
                    it.putData("dk_b", calculator.bearingTo(loc, it.location))
                }
                updateText(it, null)
            }
            this.withDistance = withDistance
            this.withBearing = withBearing
            true
        } ?: false
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        if (savedInstanceState.containsKey(key)) {
            // A null result keeps the current way point and text unchanged.
            val newPoint = savedInstanceState.getParcelable<WayPoint?>(key)
            if (newPoint != null) {
                waypoint = newPoint
                // Rebuilds the callout text at once, so a restored point shows its data without
                // waiting for a location update.
                updateText(newPoint, null)
            }
        }
    }

    /**
     * Locks on the layer instance, not on the way point.
     */
    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        waypoint?.let {
            outState.putParcelable(key, it)
        }
    }

    fun setCalloutWidth(width: Float) {
        callout.setWidth(width)
    }

    fun refresh() {
        waypoint?.let {
            updateText(it, null)
        }
    }

    /**
     * Updates the distance and/or bearing of the way point.
     * @param loc The location update
     * @return `true` if a way point is set
     */
    fun onLocationChanged(loc: Location): Boolean {
        return updateWithLocation(loc, withDistance, withBearing)
    }
}
