/*
 * Holds the drawing resources for one node: a red fill paint, a label text size and
 * enabled/disabled label colors read from ctx resources at construction, plus reused points and a
 * cached BBox84. drawBBox passes the cached box to mapView.drawBBox. drawHighlight does nothing,
 * hasExtraHitTesting returns false and getTouchInfo returns null.
 */
package com.miberen.mapapp.layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.miberen.mapapp.MapView
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ColorIds
import com.miberen.mapapp.DimenIds
import touch.TouchInfo

/**
 * Draw helper for a single node.
 */
class NodeOverlay(
    private val ctx: Context,
    private val nodeIndex: Int,
    private val nodeSize: Int,
    private val singleNodeDrawCallback: NodeDrawCallback
) {
    private val geoPoint = AGeoPoint()

    // cached bbox
    private val bbox = BBox84()

    // cached points - IMPORTANT: only allocate once!
    private val screenPointA = geo.LatLonPoint()
    private val screenPointB = geo.LatLonPoint()
    private val screenPointC = geo.LatLonPoint()
    private val screenPointD = geo.LatLonPoint()
    private val spareScreenPoint = geom.PixelPoint()
    private val spareGeoPoint = geo.LatLonPoint()

    // paint for the node marker
    private val paint = Paint().apply {
        isAntiAlias = true
        strokeWidth = ctx.resources.getDimension(DimenIds.nodeStrokeWidth)
        color = Color.RED
        style = Paint.Style.FILL
    }

    /**
     * The two label fill colors are meant for the enabled and disabled label states.
     */
    private val textSize = ctx.resources.getDimension(DimenIds.labelTextSize)
    private val labelFillColorEnabled = ContextCompat.getColor(ctx, ColorIds.nodeLabelEnabled)
    private val labelFillColorDisabled = ContextCompat.getColor(ctx, ColorIds.nodeLabelDisabled)

    /**
     * Fixed at true; no member changes it.
     */
    private val enabled = true

    /*
     * -- Render --
     */

    fun drawBBox(c: Canvas, mapView: MapView) {
        // The canvas argument is not used; mapView draws the cached box.
        mapView.drawBBox(bbox)
    }

    fun drawHighlight(c: Canvas, mapView: MapView) {
    }

    fun hasExtraHitTesting() = false

    fun getTouchInfo(): TouchInfo? {
        return null
    }


    /**
     * Callback for drawing a single node.
     */
    interface NodeDrawCallback

}
