package com.miberen.mapapp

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

    fun geoToScreen(lat: Double, lon: Double, out: PixelPoint): PixelPoint

    fun geoToScreen(p: AltitudePoint, out: PixelPoint) = geoToScreen(p.latitude, p.longitude, out)

    fun pixelToGeo(x: Float, y: Float, out: AGeoPoint): AGeoPoint

    fun getMapCenter(out: AGeoPoint): AGeoPoint

    /** The visible area. */
    fun fillBoundingBox(out: BBox84): BBox84

    fun setMapCenter(lat: Double, lon: Double)

    fun setMapCenter(p: AltitudePoint) = setMapCenter(p.latitude, p.longitude)

    fun setZoomLevel(zoom: Int)

    /** The highest zoom level at which the whole box is visible. */
    fun getZoomLevelForBBox(bbox: BBox84): Int

    fun addOverlay(layer: MapLayer)

    fun removeOverlay(layer: MapLayer)

    /** Redraws the map and its layers. */
    fun invalidateMap()
}
