package com.miberen.mapapp

import android.graphics.Rect
import android.location.Location
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import geo.AltitudePoint
import geom.PixelPoint

/**
 * A map on the screen: Web Mercator tiles at a zoom level around a centre, and the layers over
 * them.
 */
interface MapView {
    val zoomLevel: Int

    /** Screen pixels per tile pixel. */
    val baseScale: Float

    /** Clockwise rotation of the map, in degrees. */
    val mapRotation: Float

    /** Ground metres per screen pixel at the map's centre. */
    val metersPerPixel: Double

    /** Screen pixels per tile pixel beyond the base scale (tiles shown past their last level). */
    val overZoomFactor: Float

    /** The lowest zoom level at which the world is wider than the view, so no tile shows twice. */
    val uniqueTileZoomLevel: Int

    /** [zoomLevel] on the 256-pixel tile pyramid of EPSG:3857, for layers with other tile sizes. */
    val zoomLevelAdjustedToESPGS3857: Int

    fun geoToScreen(lat: Double, lon: Double, out: PixelPoint): PixelPoint

    fun geoToScreen(p: AltitudePoint, out: PixelPoint) = geoToScreen(p.latitude, p.longitude, out)

    fun geoToScreen(loc: Location, out: PixelPoint) = geoToScreen(loc.latitude, loc.longitude, out)

    /**
     * Projects the line from (lat0, lon0) to (lat1, lon1) into [p0] and [p1]; with [clip] the ends
     * are cut to the view. Returns false when the clipped line lies outside the view.
     */
    fun lineToPixels(lat0: Double, lon0: Double, lat1: Double, lon1: Double, p0: PixelPoint, p1: PixelPoint, clip: Boolean): Boolean

    fun pixelToGeo(x: Float, y: Float, out: AGeoPoint): AGeoPoint

    fun getMapCenter(out: AGeoPoint): AGeoPoint

    /** The visible area. */
    fun fillBoundingBox(out: BBox84): BBox84

    /** The view's area on the screen, in pixels. */
    fun getViewBounds(out: Rect): Rect

    /** Outlines [bbox] on the map. */
    fun drawBBox(bbox: BBox84)

    /** The view's size or place changed since the last frame, so sizes kept by layers are stale. */
    fun needsRedraw(): Boolean

    fun setMapCenter(lat: Double, lon: Double)

    fun setMapCenter(p: AltitudePoint) = setMapCenter(p.latitude, p.longitude)

    fun setZoomLevel(zoom: Int)

    /** The highest zoom level at which the whole box is visible. */
    fun getZoomLevelForBBox(bbox: BBox84): Int

    /** Where an overlay is drawn among the others: under them, among them, over them. */
    enum class Position { GROUND, DEFAULT, TOPMOST }

    fun addOverlay(layer: MapLayer, position: Position = Position.DEFAULT)

    /** Adds a layer drawn over the map's layers in screen space (crosshair, scale bar …). */
    fun addViewOverlay(layer: MapLayer)

    /** Takes the layer off the map (and releases it); false if it wasn't on it. */
    fun removeOverlay(layer: MapLayer): Boolean

    /** The map's overlay layers and view overlays, in drawing order. */
    val mapOverlays: List<MapLayer>
    val viewOverlays: List<MapLayer>

    fun invalidate()

    /** Redraws the map and its layers. */
    fun invalidateMap()
}
