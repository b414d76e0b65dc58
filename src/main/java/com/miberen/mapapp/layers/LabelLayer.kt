/*
 * Keeps a list of map markers and draws each visible one whose projected point lies in the view as
 * an icon, plus an optional text label. Each draw projects a marker's location to pixels and
 * records whether that pixel is in the view and whether it falls outside an inset margin. Labels
 * are centred StaticLayouts built by Marker.setText from the layer's text paint, padding and width
 * cap, and are drawn over a filled rectangle below the icon.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.DimenIds
import geom.PixelPoint
import com.miberen.mapapp.MapIconDrawer
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.AGeoPoint
import kotlin.math.min

class LabelLayer(ctx: Context) : MapLayer() {

    private val markers = ArrayList<Marker>()

    private val labelPadding: Int
    private val maxLabelWidth: Float
    private val labelOffset: Float
    private val insetPadding: Int

    private val iconFactory = MapIconDrawer(ctx)

    /**
     * Scratch point that geoToScreen fills for each marker in turn; its value holds only until the
     * next marker is projected.
     */
    private val tmpPoint = PixelPoint()

    private val bgPaint: Paint
    private val textPaint: TextPaint

    private val labelBounds = RectF()
    private val viewBounds = Rect()
    private val insetBounds = Rect()


    init {
        bgPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = ContextCompat.getColor(ctx, ColorIds.labelBackground)
        }

        textPaint = TextPaint().apply {
            isAntiAlias = true
            textSize = ctx.resources.getDimension(DimenIds.textSize)
            typeface = Typeface.DEFAULT
            color = ContextCompat.getColor(ctx, ColorIds.labelText)
        }

        ctx.resources.apply {
            labelPadding = getDimensionPixelSize(DimenIds.smallGap)
            maxLabelWidth = getDimension(DimenIds.maxLabelWidth)
            labelOffset = getDimension(DimenIds.labelOffset)
            insetPadding = getDimensionPixelSize(DimenIds.insetPadding)
        }
    }

    override fun draw(c: Canvas, mapView: MapView, drawTarget: DrawTarget, matrix: Matrix?) {
        mapView.getViewBounds(viewBounds)
        insetBounds.set(viewBounds)
        // Shrinks the view by insetPadding on every side; with a view 1080 pixels wide and a
        // padding of 16, the inset spans x 16 to 1064.
        insetBounds.inset(insetPadding, insetPadding)

        markers.forEach { marker ->
            if (marker.isVisible) {
                mapView.geoToScreen(marker.location, tmpPoint)

                val point = tmpPoint
                val px = point.x.toInt()
                val py = point.y.toInt()

                marker.isInView = viewBounds.contains(px, py)
                // A point in view but inside the inset margin counts as both in view and clipped,
                // e.g. x = 10 in a 0 to 1080 view with padding 16.
                marker.isClipped = !insetBounds.contains(px, py)

                if (marker.isInView) {
                    marker.mapIcon.draw(c, tmpPoint)

                    if (marker.isLabelShown()) {
                        c.save()

                        c.translate(tmpPoint.x, tmpPoint.y)
                        val bounds = marker.bounds!!
                        // bounds starts at 0,0, so this shifts left by half the label width and
                        // down by labelOffset: a 100-pixel label spans 50 pixels either side of
                        // the point.
                        c.translate(-bounds.centerX().toFloat(), labelOffset)
                        labelBounds.set(
                            bounds.left.toFloat(),
                            bounds.top.toFloat(),
                            bounds.right.toFloat(),
                            bounds.bottom.toFloat()
                        )
                        c.drawRect(labelBounds, bgPaint)
                        val layout = marker.layout!!
                        layout.draw(c)

                        c.restore()
                    }
                }
            }
        }
    }

    inner class Marker(val mapIcon: MapIconDrawer.MapIcon, val location: AGeoPoint) {

        constructor(mapIcon: MapIconDrawer.MapIcon, lat: Double, lon: Double) : this(mapIcon, AGeoPoint(lat, lon))

        var isVisible = true

        /** Whether the map is to keep this marker in its centre while the marker moves. */
        var isFollowing = false

        var isInView = true

        var isClipped = false

        var layout: StaticLayout? = null
            private set

        private val textBounds = Rect()

        var bounds: Rect? = null
            private set
        private var text: String? = null
        private var labelEnabled = false

        /**
         * A null argument leaves any earlier text, layout and bounds unchanged.
         */
        fun setText(text: String?) {
            if (text != null) {
                // trailing empty lines are ignored
                val textLines = text.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                var maxWidth = 0
                textLines.forEach {
                    textPaint.getTextBounds(it, 0, it.length, textBounds)
                    textBounds.inset(-labelPadding, -labelPadding)
                    if (textBounds.width() > maxWidth) {
                        maxWidth = textBounds.width()
                    }
                }
                // Caps the layout width, so with maxLabelWidth 100 the 128 above becomes 100 and
                // StaticLayout wraps the longer lines.
                maxWidth = min(maxWidth.toFloat(), maxLabelWidth).toInt()
                layout = StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1f, labelPadding.toFloat(), true)
                bounds = Rect(0, 0, layout!!.width, layout!!.height)
                this.text = text
            }
        }

        fun setLabelEnabled(enabled: Boolean) {
            labelEnabled = enabled
        }

        /**
         * text is set only after layout and bounds, so whenever this is true the non-null
         * assertions in draw hold.
         */
        fun isLabelShown(): Boolean = labelEnabled && text != null
    }

    /**
     * Each marker added here gets the green waypoint icon, starts visible with its label disabled,
     * and is drawn after every marker added before it.
     */
    fun addMarker(lat: Double, lon: Double): Marker {
        val icon = iconFactory.getIcon(MapIconDrawer.MapIcon2.WaypointGreen)!!
        val marker = Marker(icon, lat, lon)
        markers.add(marker)
        return marker
    }
}
