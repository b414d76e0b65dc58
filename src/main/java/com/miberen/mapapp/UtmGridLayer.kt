package com.miberen.mapapp

import geo.LatLonPoint
import geom.PixelPoint
import app.coords.GridMath
import app.coords.LogUtil
import app.coords.MarkerDrawer
import app.coords.ObjectPool
import app.coords.UtmConverter
import app.coords.UtmCoord
import com.miberen.mapapp.StringIds
import res.CommonDimenIds
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextBubble
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VAlign
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Layout
import android.view.View
import java.text.DecimalFormat
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Map layer drawing the UTM zone and latitude band boundaries, zone labels at medium zoom levels
 * and, from zoom level 6 on, a UTM coordinate grid of markers with easting and northing labels.
 *
 * The grid step is chosen from the current map scale so that markers are about [gridStepPx]
 * screen pixels apart; each marker's size and colour depend on how round its coordinates are.
 */
class UtmGridLayer(ctx: Context) : AbstractGraticuleLayer(ctx) {

    /**
     * These scratch objects are overwritten on every draw and by the step helpers, so draws of
     * this layer must not run concurrently.
     */
    private val converter = UtmConverter()
    private val tmpLatLonPoint = LatLonPoint()
    private val latLonBuf = DoubleArray(2)

    private val lineBounds = RectF()
    private val viewRect = Rect()
    private val viewBoundsF = RectF()
    private val tmpPixelPoint = PixelPoint()
    private val tmpGeoPoint = AGeoPoint()
    private val rotationMatrix = Matrix()
    private val rotatedPts1 = FloatArray(2)
    private val rotatedPts2 = FloatArray(2)

    private val maxBandLat = UtmConverter.latBands.last()
    private val minBandLat = UtmConverter.latBands.first()

    private val utmMin = UtmCoord()
    private val utmMax = UtmCoord()
    /**
     * Holds the map centre's UTM coordinate; niceLatStep and niceLonStep copy it into utmMin and
     * utmMax before each conversion.
     */
    private val utmTmp = UtmCoord()

    private val viewBBox = BBox84()
    private val centerBBox = BBox84()
    private val labelBBox = BBox84()

    private val crosshair = MarkerDrawer()

    /**
     * Labels for zone designators (e.g. "32N") at the centre of each zone and latitude band.
     */
    private val zoneLabel = TextLabel(ctx, null, textSize, labelColor, labelHaloColor)

    /**
     * Label showing the current UTM zone key.
     */
    private val scaleLabel = TextLabel(
        ctx, null, ctx.resources.getDimension(CommonDimenIds.label_text_size), -1,
        Color.parseColor("#cc33cc33"), HAlign.RIGHT, VAlign.BOTTOM
    )

    /**
     * Easting labels of the vertical grid lines.
     */
    private val topLabel: TextLabel

    /**
     * Northing labels of the horizontal grid lines.
     */
    private val rightLabel: TextLabel

    private val titleBubble: TextBubble

    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = Color.parseColor("#cc000000")
    }

    private val markerRadii: FloatArray

    private val gridStepPx: Float

    private val niceMultipliers = doubleArrayOf(1.0, 2.0, 5.0)

    /**
     * Entries are all released at the start of each grid draw, so an entry is valid only within
     * the draw that obtained it.
     */
    private val entryPool = ObjectPool { GridLabelEntry() }

    // Intersection labels: key = grid value (native units), value = UTM coords + screen position
    private val lonEntries = HashMap<Double, GridLabelEntry>()
    private val latEntries = HashMap<Double, GridLabelEntry>()

    /**
     * Easting tick level per column value, filled lazily in the grid loop and cleared on each
     * draw.
     */
    private val zoneIndexCache = HashMap<Double, Int>()

    private val edgeMargin: Float
    private val minPosX: Float
    private val minPosY: Float

    init {

        edgeMargin = ctx.resources.getDimension(DimenIds.grid_label_margin)
        minPosX = ctx.resources.getDimension(DimenIds.grid_label_min_x)
        minPosY = ctx.resources.getDimension(DimenIds.grid_label_min_y)

        labelOffset = ctx.resources.getDimension(DimenIds.grid_label_offset)

        markerRadii = floatArrayOf(
            ctx.resources.getDimension(CommonDimenIds.marker_radius),
            ctx.resources.getDimension(DimenIds.grid_marker_radius_1),
            ctx.resources.getDimension(DimenIds.grid_marker_radius_2),
            ctx.resources.getDimension(DimenIds.grid_marker_radius_3),
        )

        topLabel = TextLabel(ctx, null, textSize, labelColor, labelHaloColor, HAlign.CENTER, VAlign.TOP)
        rightLabel = TextLabel(
            ctx, null, textSize, labelColorAlt, labelHaloColorAlt, HAlign.RIGHT, VAlign.CENTER
        )

        val textSize = ctx.resources.getDimension(CommonDimenIds.text_size)

        titleBubble = TextBubble(
            ctx, null, textSize, Color.BLACK, Color.parseColor("#33ffffff"), Layout.Alignment.ALIGN_CENTER,
            HAlign.CENTER, VAlign.BOTTOM, ctx.resources.getDimension(CommonDimenIds.bubble_padding)
        ).apply {
            setLabelOffset(ctx.resources.getDimension(DimenIds.grid_label_offset))
        }

        gridStepPx = ctx.resources.getDimension(DimenIds.grid_step)
        // Labels are spaced no closer than the marker grid and at least seven text sizes apart; a
        // 14 px text size gives at least 98 px.
        labelSpacing = max(gridStepPx, 7 * textSize)
    }

    override fun getTitle(ctx: Context): String = ctx.getString(StringIds.utm_grid)

    override fun draw(c: Canvas, mapView: MapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {

        mapView.getMapCenter(tmpGeoPoint)
        val lon0 = tmpGeoPoint.longitude
        val lat0 = tmpGeoPoint.latitude

        mapView.fillBoundingBox(viewBBox)

        val viewMaxLat = viewBBox.north
        val viewMinLat = viewBBox.south
        val viewMinLon = viewBBox.west
        val viewMaxLon = viewBBox.east

        val zl = mapView.zoomLevel

        drawGridLines(c, mapView, viewMaxLat, viewMinLat, viewMinLon, viewMaxLon)

        // Zone designators appear only at zoom levels 4 and 5. The marker grid takes over from
        // level 6.
        if (4 <= zl && zl < 6) drawZoneLabels(c, mapView, viewMaxLat, viewMinLat, viewMinLon, viewMaxLon)

        converter.latLonToBBox(lon0, lat0, centerBBox)

        if (zl < 6) return

        // Per-draw state: entries and cached tick levels from the previous frame must not carry
        // into this one.
        lonEntries.clear()
        latEntries.clear()
        entryPool.releaseAll()
        zoneIndexCache.clear()

        val angle = mapView.mapRotation
        mapView.getViewBounds(viewRect)
        viewBoundsF.set(viewRect)

        try {
            // The centre seeds the min/max range below. utmTmp keeps a copy because utmMin is
            // reused for the corners and the step helpers.
            converter.gpToUtm(tmpGeoPoint, utmMin)
            utmTmp.copyFrom(utmMin)

            labelBBox.copyFrom(viewBBox)
            labelBBox.extendIfIntersects(centerBBox)

            var minN = utmMin.northing
            var maxN = utmMin.northing
            var minE = utmMin.easting
            var maxE = utmMin.easting
            // The four corners of labelBBox overwrite utmMin in turn. Only the running min/max
            // survive, which matters because niceLatStep and niceLonStep below overwrite utmMin
            // and utmMax again.
            converter.gpToUtmInto(labelBBox.fillNorthWest(tmpGeoPoint), utmMin, true)
            minN = min(minN, utmMin.northing); maxN = max(maxN, utmMin.northing)
            minE = min(minE, utmMin.easting); maxE = max(maxE, utmMin.easting)
            converter.gpToUtmInto(labelBBox.fillNorthEast(tmpGeoPoint), utmMin, true)
            minN = min(minN, utmMin.northing); maxN = max(maxN, utmMin.northing)
            minE = min(minE, utmMin.easting); maxE = max(maxE, utmMin.easting)
            converter.gpToUtmInto(labelBBox.fillSouthEast(tmpGeoPoint), utmMin, true)
            minN = min(minN, utmMin.northing); maxN = max(maxN, utmMin.northing)
            minE = min(minE, utmMin.easting); maxE = max(maxE, utmMin.easting)
            converter.gpToUtmInto(labelBBox.fillSouthWest(tmpGeoPoint), utmMin, true)
            minN = min(minN, utmMin.northing); maxN = max(maxN, utmMin.northing)
            minE = min(minE, utmMin.easting); maxE = max(maxE, utmMin.easting)

            // Grid step: screen-pixel spacing → native-unit step
            val gridStepLat = niceLatStep(mapView, gridStepPx)  // Easting step (vertical lines)
            val gridStepLon = niceLonStep(mapView, gridStepPx)  // Northing step (horizontal lines)

            // Align the bounds to the grid steps
            val startLon = GridMath.floorToStep(minN, gridStepLon)
            val endLon = GridMath.ceilToStep(maxN, gridStepLon)
            val startLat = GridMath.floorToStep(minE, gridStepLat)
            val endLat = GridMath.ceilToStep(maxE, gridStepLat)

            // Magnitudes and level ranges used to classify the markers
            val northingZone = GridMath.exponent(maxN)
            val northingSpecifier = zoomDelta(maxN, gridStepLon)
            val eastingZone = GridMath.exponent(maxE)
            val eastingSpecifier = zoomDelta(max(startLat, endLat), gridStepLat)
            // lon walks northing rows and lat walks easting columns, each upwards from the aligned
            // start.
            var lon = startLon
            while (lon < endLon) {
                // Computed once per row because it depends only on the northing.
                val northingTickLeveL = scaledTickLevel(lon, northingZone, northingSpecifier)

                // 100 km lines get a crosshair where they cross
                val isHundredKm100Down = isRoundHundredKm(lon)

                var lat = startLat
                while (lat < endLat) {
                    utmMin.northing = lon
                    utmMin.easting = lat
                    // Each intersection is converted back to lat/lon. Points outside labelBBox or
                    // off screen get no marker and no label entry.
                    converter.utmToLatLon(utmMin, tmpLatLonPoint)

                    if (tmpLatLonPoint in labelBBox) {
                        mapView.geoToScreen(tmpLatLonPoint.latitude, tmpLatLonPoint.longitude, startPoint)

                        if (viewBoundsF.contains(startPoint.x, startPoint.y)) {
                            // Easting tick levels are cached per column
                            val eastingTickLevel: Int
                            if (zoneIndexCache.containsKey(lat)) {
                                eastingTickLevel = zoneIndexCache[lat]!!
                            } else {
                                eastingTickLevel = scaledTickLevel(lat, eastingZone, eastingSpecifier)
                                zoneIndexCache[lat] = eastingTickLevel
                            }

                            // Lower levels mean rounder values, so max() makes a point only as
                            // prominent as its less round coordinate. Level 0 needs both
                            // coordinates to be round.
                            // Kept within 0..3, the marker levels: tickIndex gives -1 for values
                            // on no step and scaling by the specifier can pass 3.
                            val tickLevel = max(northingTickLeveL, eastingTickLevel).coerceIn(0, 3)

                            // Draw marker based on per-point classification
                            if (isHundredKm100Down && isRoundHundredKm(lat) && tickLevel == 0) {
                                crosshair.draw(
                                    c, startPoint, markerRadii[0],
                                    angle, paintFor(0).color
                                )
                            } else {
                                drawPointMarker(c, startPoint, tickLevel)
                            }

                            // Store the first intersection of each grid line for its label, with
                            // the intersection's own lat/lon (latLonBuf last held band bounds).
                            latLonBuf[0] = tmpLatLonPoint.latitude
                            latLonBuf[1] = tmpLatLonPoint.longitude
                            if (!lonEntries.containsKey(lon)) {
                                val entry = entryPool.obtain()
                                entry?.update(utmMin, latLonBuf, startPoint)
                                lonEntries[lon] = entry!!
                            }
                            if (!latEntries.containsKey(lat)) {
                                val entry = entryPool.obtain()
                                entry?.update(utmMin, latLonBuf, startPoint)
                                latEntries[lat] = entry!!
                            }
                        }
                    }

                    lat += gridStepLat
                }

                lon += gridStepLon
            }

            // Edge labels
            val labelAngleInfluence = abs(sin(2.0f * angle * (PI / 180))).toFloat()
            val topLabelPx = labelOffset + (textSize * 3f * labelAngleInfluence)
            var topLabelMinY = Float.MAX_VALUE
            // Labels use the wider labelSpacing, so they fall on a coarser step than the markers.
            // Ceiling and floor keep them inside the range, with both ends included.
            val topLabelLon = niceLatStep(mapView, labelSpacing)
            val topLabelStartLon = GridMath.ceilToStep(minE, topLabelLon)
            val topLabelEndLon = GridMath.floorToStep(maxE, topLabelLon)
            // Top/bottom labels show easting (vertical lines)
            var lonVal = topLabelStartLon
            while (lonVal <= topLabelEndLon) {
                // The lookup uses an exact Double key, so only values equal to a column produced
                // by the grid loop get a label.
                val entry = latEntries[lonVal]
                if (entry != null) {
                    // Moves the pooled entry one grid step south and projects that segment; the
                    // label is drawn at tmpPoint1. Mutating the entry is harmless because entries
                    // are discarded after this draw.
                    entry.utmCoord.northing -= abs(gridStepLon)
                    converter.utmToLatLon(entry.utmCoord, tmpLatLonPoint)
                    mapView.lineToPixels(
                        entry.geoPoint.latitude,
                        entry.geoPoint.longitude,
                        tmpLatLonPoint.latitude,
                        tmpLatLonPoint.longitude,
                        startPoint,
                        endPoint,
                        true
                    )
                    topLabel.setOffset(topLabelPx)
                    topLabel.setText(LABEL_FORMAT.format(lonVal))
                    topLabel.draw(c, endPoint.x, endPoint.y, mapView.mapRotation)
                    topLabelMinY = min(topLabelMinY, endPoint.y)
                }
                lonVal += topLabelLon
            }

            // Left/right labels show northing (horizontal lines)
            val leftLabelPx = textSize + (labelAngleInfluence * (textSize * 3f))
            val leftLabelLon = niceLonStep(mapView, labelSpacing)
            val leftLabelStartLon = GridMath.ceilToStep(minN, leftLabelLon)
            val leftLabelEndLon = GridMath.floorToStep(maxN, leftLabelLon)

            lonVal = leftLabelStartLon
            while (lonVal <= leftLabelEndLon) {
                val entry = lonEntries[lonVal]
                if (entry != null) {
                    // Same as the easting labels, with the segment running one grid step west.
                    entry.utmCoord.easting -= abs(gridStepLat)
                    converter.utmToLatLon(entry.utmCoord, tmpLatLonPoint)
                    mapView.lineToPixels(
                        entry.geoPoint.latitude,
                        entry.geoPoint.longitude,
                        tmpLatLonPoint.latitude,
                        tmpLatLonPoint.longitude,
                        startPoint,
                        endPoint,
                        true
                    )
                    rightLabel.setOffset(leftLabelPx)
                    rightLabel.setText(LABEL_FORMAT.format(lonVal))
                    rightLabel.draw(c, endPoint.x, endPoint.y, mapView.mapRotation)
                }
                lonVal += leftLabelLon
            }

            // Zone key label at the north-west corner, kept inside the view
            scaleLabel.setText(utmMin.zoneKey())

            // Clamped so the label stays at least minPosX/minPosY from the top-left and edgeMargin
            // from the right and bottom edges.
            mapView.geoToScreen(labelBBox.north, labelBBox.west, startPoint)
            startPoint.x = min((mapView as View).width - edgeMargin, max(minPosX, startPoint.x))
            startPoint.y = min((mapView as View).height - edgeMargin, max(minPosY, startPoint.y))
            scaleLabel.draw(c, startPoint.x, startPoint.y)
        } catch (e: IllegalArgumentException) {
            LogUtil.logExceptionTagged(e)
        }
    }

    override fun setScale(factor: Float) {
        super.setScale(factor)
        zoneLabel.setScale(factor)
        topLabel.setScale(factor)
        rightLabel.setScale(factor)
    }

    /**
     * Draws a marker dot at [pf]. [tickLevel] picks the radius from [markerRadii];
     * level 0 uses the major marker colours, all other levels the minor ones.
     */
    private fun drawPointMarker(canvas: Canvas, pf: PixelPoint, tickLevel: Int) {
        val radius: Float
        val strokeColor: Int
        val fillColor: Int
        // tickLevel indexes markerRadii, which has four entries, so it must be within 0..3.
        when (tickLevel) {
            0 -> {
                radius = markerRadii[0]
                strokeColor = gridColor
                fillColor = labelHaloColor
            }

            1 -> {
                radius = markerRadii[1]
                strokeColor = gridColorFaded
                fillColor = labelHaloColorAlt
            }

            else -> {
                radius = markerRadii[tickLevel]
                strokeColor = gridColorFaded
                fillColor = labelHaloColorAlt
            }
        }

        fillPaint.color = fillColor
        canvas.drawCircle(pf.x, pf.y, radius, fillPaint)
        fillPaint.color = strokeColor
        // The inner disc at 66 % of the radius leaves a ring of fillColor; a 6 px radius gives an
        // inner radius of about 3.96 px.
        canvas.drawCircle(pf.x, pf.y, radius * .66f, fillPaint)
    }

    /**
     * Draws the UTM zone boundaries (every 6° of longitude, with the exceptions for the
     * bands V and X) and the latitude band boundaries.
     *
     * @param canvas   the canvas to draw on.
     * @param mapView  the map view for geographic-to-screen projection.
     * @param maxLat   the northern latitude boundary in degrees.
     * @param minLat   the southern latitude boundary in degrees.
     * @param minLon   the western longitude boundary in degrees.
     * @param maxLon   the eastern longitude boundary in degrees.
     */
    private fun drawGridLines(
        canvas: Canvas,
        mapView: MapView,
        maxLat: Double,
        minLat: Double,
        minLon: Double,
        maxLon: Double
    ) {
        // bandLongitude gives each zone's western edge, so zone 1 is at -180° and zone 31 at 0°. A
        // line is drawn only when it lies strictly inside the view.
        for (zone in 1..60) {
            val lon = bandLongitude(zone)

            if ((lon <= minLon || lon >= maxLon) && zone != 32 && zone != 34 && zone != 36) continue

            val pt0: PixelPoint
            val pt1: PixelPoint

            // These three zones run from 85° to -85° instead of the outer band limits.
            if (zone == 30 || zone == 1 || zone == 60) {
                pt0 = startPoint
                pt1 = endPoint
                mapView.lineToPixels(85.0, lon, -85.0, lon, pt0, pt1, true)
            } else if (zone in 32..37) {
                converter.zoneBounds("X", latLonBuf)
                val xmaxLat = latLonBuf[1]
                val xminLat = latLonBuf[0]

                if (zone == 32) {
                    converter.zoneBounds("V", latLonBuf)
                    val vmaxLat = latLonBuf[1]
                    val vminLat = latLonBuf[0]

                    // At 6° the line skips band V (moved to 3°) and band X (moved to 9°). It
                    // covers the latitudes between X and V and everything south of V.
                    mapView.lineToPixels(xminLat, lon, vmaxLat, lon, startPoint, endPoint, false)
                    drawSegment(canvas, startPoint, endPoint, 0)

                    mapView.lineToPixels(vminLat, lon, minBandLat, lon, startPoint, endPoint, false)
                    drawSegment(canvas, startPoint, endPoint, 0)

                    val vlon0 = lon - 3.0
                    val vlon1 = vlon0 + 6.0

                    mapView.lineToPixels(vmaxLat, vlon0, vminLat, vlon0, startPoint, endPoint, false)
                    drawSegment(canvas, startPoint, endPoint, 0)

                    // The 9° segment through band X is drawn by the shared drawLine after the
                    // branch.
                    mapView.lineToPixels(xmaxLat, vlon1, xminLat, vlon1, startPoint, endPoint, false)
                } else {
                    // Zones 33 to 37 draw only south of band X, because the 12°, 18°, 24°, 30° and
                    // 36° edges do not exist there.
                    mapView.lineToPixels(xminLat, lon, minBandLat, lon, startPoint, endPoint, false)
                    drawSegment(canvas, startPoint, endPoint, 0)

                    // Only zones 34 and 36 add an X segment 3° east, at 21° and 33°. The others
                    // skip the shared drawLine.
                    if (zone != 34 && zone != 36) continue

                    val xlon0 = lon + 3.0

                    mapView.lineToPixels(xmaxLat, xlon0, xminLat, xlon0, startPoint, endPoint, false)
                }

            } else {
                pt0 = startPoint
                pt1 = endPoint
                mapView.lineToPixels(maxBandLat, lon, minBandLat, lon, pt0, pt1, true)
            }

            drawSegment(canvas, startPoint, endPoint, 0)
        }

        // Band lines span the whole view width, independent of the zone lines.
        val minZoomLon = min(viewBBox.west, viewBBox.east)
        val maxZoomLon = max(viewBBox.west, viewBBox.east)

        // Each band contributes its southern edge; the northern edge of the last band is added
        // after the loop.
        for (zone in UtmConverter.latZones) {
            converter.zoneBounds(zone, latLonBuf)

            val lat = latLonBuf[0]
            if (lat <= minLat || lat >= maxLat) continue

            mapView.lineToPixels(lat, minZoomLon, lat, maxZoomLon, startPoint, endPoint, true)

            drawSegment(canvas, startPoint, endPoint, 0)
        }

        converter.zoneBounds(UtmConverter.latZones[UtmConverter.latZones.size - 1], latLonBuf)
        val lat = latLonBuf[1]
        if (lat <= minLat || lat >= maxLat) return

        mapView.lineToPixels(lat, minZoomLon, lat, maxZoomLon, startPoint, endPoint, true)

        drawSegment(canvas, startPoint, endPoint, 0)
    }

    /**
     * Labels each UTM zone designator (e.g. "32N") at the centre of its zone and latitude band.
     *
     * @param canvas  the canvas to draw on.
     * @param mapView the map view for geographic-to-screen projection.
     * @param maxLat  the northern latitude boundary in degrees.
     * @param minLat  the southern latitude boundary in degrees.
     * @param minLon  the western longitude boundary in degrees.
     * @param maxLon  the eastern longitude boundary in degrees.
     */
    private fun drawZoneLabels(
        canvas: Canvas,
        mapView: MapView,
        maxLat: Double,
        minLat: Double,
        minLon: Double,
        maxLon: Double
    ) {
        for (zone in 1..60) {
            // Zone 60 yields lon1 = 180°.
            val lon0 = bandLongitude(zone)
            val lon1 = bandLongitude(zone + 1)

            if (lon1 <= minLon || lon0 >= maxLon) continue

            for (latZone in UtmConverter.latZones) {
                converter.zoneBounds(latZone, latLonBuf)

                val zoneMaxLat = latLonBuf[1]
                val zoneMinLat = latLonBuf[0]

                // A band wholly north or wholly south of the view gets no label.
                if (zoneMinLat > maxLat || zoneMaxLat < minLat) continue

                val tmpZoneLon0: Double
                val tmpZoneLon1: Double

                // In band V, zone 31 shrinks to 0°–3° and zone 32 grows to 3°–12°.
                if (latZone == "V") {
                    if (zone == 31) {
                        tmpZoneLon0 = lon0
                        tmpZoneLon1 = lon1 - 3.0
                    } else if (zone == 32) {
                        tmpZoneLon0 = lon0 - 3.0
                        tmpZoneLon1 = lon1
                    } else {
                        tmpZoneLon0 = lon0
                        tmpZoneLon1 = lon1
                    }
                } else if (latZone == "X") {
                    // break leaves the band loop, so zones 32, 34 and 36 get no label in X or in
                    // any band listed after it.
                    if (zone == 32 || zone == 34 || zone == 36) break

                    // Band X widths are zone 31 0°–9°, 33 9°–21°, 35 21°–33° and 37 33°–42°.
                    if (zone == 33 || zone == 35 || zone == 37) {
                        tmpZoneLon0 = lon0 - 3.0
                    } else {
                        tmpZoneLon0 = lon0
                    }
                    if (zone == 31 || zone == 33 || zone == 35) {
                        tmpZoneLon1 = lon1 + 3.0
                    } else {
                        tmpZoneLon1 = lon1
                    }
                } else {
                    tmpZoneLon0 = lon0
                    tmpZoneLon1 = lon1
                }

                // The label sits at the centre of the rectangle between the zone's north-west and
                // south-east corners.
                mapView.geoToScreen(zoneMaxLat, tmpZoneLon0, startPoint)
                mapView.geoToScreen(zoneMinLat, tmpZoneLon1, tmpPixelPoint)

                lineBounds.set(startPoint.x, startPoint.y, tmpPixelPoint.x, tmpPixelPoint.y)

                zoneLabel.setText("${zone}${latZone}")
                zoneLabel.draw(canvas, lineBounds.centerX(), lineBounds.centerY())
            }
        }
    }



    companion object {
        private val LABEL_FORMAT = DecimalFormat("0")
    }

    // -----------------------------------------------------------------------
    // Grid step helpers
    // -----------------------------------------------------------------------

    /**
     * Computes a rounded easting step that spans about [step] screen pixels
     * horizontally (in the rotated map) around the view centre.
     *
     * @param mapView  the map view for projection math.
     * @param step     target screen-pixel spacing between grid lines.
     * @return a 1-2-5 × 10ᵏ step in easting units.
     */
    private fun niceLatStep(mapView: MapView, step: Float): Double {
        // Measures a horizontal segment of step pixels through the view centre, rotated with the
        // map, and converts both ends to UTM. Overwrites tmpGeoPoint, utmMin and utmMax.
        val halfSize = step / 2f
        val cx = viewBoundsF.centerX()
        val cy = viewBoundsF.centerY()
        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, cx, cy)
        rotatedPts1[0] = cx - halfSize; rotatedPts1[1] = cy
        rotationMatrix.mapPoints(rotatedPts1)
        mapView.pixelToGeo(rotatedPts1[0], rotatedPts1[1], tmpGeoPoint)
        utmMin.copyFrom(utmTmp)
        converter.gpToUtmInto(tmpGeoPoint, utmMin, true)
        rotatedPts2[0] = cx + halfSize; rotatedPts2[1] = cy
        rotationMatrix.mapPoints(rotatedPts2)
        mapView.pixelToGeo(rotatedPts2[0], rotatedPts2[1], tmpGeoPoint)
        utmMax.copyFrom(utmTmp)
        converter.gpToUtmInto(tmpGeoPoint, utmMax, true)
        return roundToNiceStep(abs(utmMin.easting - utmMax.easting))
    }

    /**
     * Computes a rounded northing step that spans about [step] screen pixels
     * vertically (in the rotated map) around the view centre.
     *
     * @param mapView  the map view for projection math.
     * @param step     target screen-pixel spacing between grid lines.
     * @return a 1-2-5 × 10ᵏ step in northing units.
     */
    private fun niceLonStep(mapView: MapView, step: Float): Double {
        // Same as niceLatStep but with a vertical segment, measuring the northing difference.
        val halfSize = step / 2f
        val cx = viewBoundsF.centerX()
        val cy = viewBoundsF.centerY()
        val cy2 = cy + halfSize
        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, cx, cy)
        rotatedPts1[0] = cx; rotatedPts1[1] = cy - halfSize
        rotationMatrix.mapPoints(rotatedPts1)
        mapView.pixelToGeo(rotatedPts1[0], rotatedPts1[1], tmpGeoPoint)
        utmMin.copyFrom(utmTmp)
        converter.gpToUtmInto(tmpGeoPoint, utmMin, true)
        rotatedPts2[0] = cx; rotatedPts2[1] = cy2
        rotationMatrix.mapPoints(rotatedPts2)
        mapView.pixelToGeo(rotatedPts2[0], rotatedPts2[1], tmpGeoPoint)
        utmMax.copyFrom(utmTmp)
        converter.gpToUtmInto(tmpGeoPoint, utmMax, true)
        return roundToNiceStep(abs(utmMin.northing - utmMax.northing))
    }

    /**
     * Rounds [value] up to the next 1-2-5 × 10ᵏ step, falling back to 1.0.
     */
    private fun roundToNiceStep(value: Double): Double {
        // Returns the first of 1, 2 or 5 × 10^exp that is strictly greater than value. With exp 3,
        // 3,400 gives 5,000 and an exact 2,000 also gives 5,000. 6,000 moves exp to 4 and gives
        // 10,000. 1.0 is returned when no candidate exceeds value.
        var exp = max(0, GridMath.exponent(value))
        if ((exp == 0 && value >= 5.0) || value / 10.0.pow(exp.toDouble()) >= 5.0) exp += 1
        for (mult in niceMultipliers) {
            val step = mult * 10.0.pow(exp.toDouble())
            if (value / step < 1.0) return step
        }
        return 1.0
    }

    /**
     * Counts the steps 10·10ᵏ, 5·10ᵏ, 2·10ᵏ for k from [level] - 1 down to 0
     * until [value] is a multiple of one of them.
     *
     * @param value the value to check.
     * @param level the highest power of ten to start with (plus one).
     * @return the index of the first step [value] is a multiple of, or -1 if none.
     */
    private fun tickIndex(value: Double, level: Int): Int {
        // Level 2 tests 100, 50, 20, 10, 5 and 2 as indices 0–5, so 300 gives 0, 50 gives 1, 4
        // gives 5 and 7 gives -1. Exact % on doubles relies on whole-number grid values.
        var i = 0
        for (l in level downTo 1) {
            for (mult in tickMultipliers) {
                if (value % (10.0.pow(l - 1) * mult) == 0.0) return i
                i++
            }
        }
        return -1
    }

    /**
     * Maps the [tickIndex] of [value] onto the marker levels 0..3, relative to
     * the number of steps given by [specifier].
     *
     * @param value      the UTM easting or northing.
     * @param level      the magnitude of the largest value.
     * @param specifier  the number of steps between that magnitude and the grid step.
     */
    private fun scaledTickLevel(value: Double, level: Int, specifier: Int): Int {
        // Index 1 with specifier 9 gives round(0.33) = 0; index 6 gives 2.
        return (tickIndex(value, level).toFloat() / max(specifier, 1) * 3).roundToInt()
    }

    /**
     * Calculates the difference in tick levels between two grid steps.
     *
     * @param step1 first step size.
     * @param step2 second step size.
     * @return the difference in tick levels.
     */
    private fun zoomDelta(step1: Double, step2: Double): Int =
        GridMath.exponent(step1) * 3 - GridMath.exponent(step2) * 3

    /**
     * Checks whether a UTM coordinate is exactly aligned to a 100 km boundary.
     *
     * @param value UTM native-unit value.
     * @return true if the value is exactly divisible by 100,000.
     */
    private fun isRoundHundredKm(value: Double): Boolean = (value % 100_000).toDouble() == 0.0

    private val tickMultipliers = doubleArrayOf(10.0, 5.0, 2.0)

    // -----------------------------------------------------------------------
    // Normalised grid helpers
    // -----------------------------------------------------------------------

    /** Returns the western longitude of UTM zone [zone]. */
    private fun bandLongitude(zone: Int): Double = ((zone - 1) * 6 - 180).toDouble()

    /** Stores a UTM label entry. */
    private class GridLabelEntry {
        // Pooled and overwritten by update, so the values hold only for the draw that filled them.
        val utmCoord = UtmCoord()
        val geoPoint = AGeoPoint()
        val screenPoint = PixelPoint()

        fun update(utm: UtmCoord, latLon: DoubleArray, pf: PixelPoint) {
            utmCoord.copyFrom(utm)
            geoPoint.set(latLon[0], latLon[1])
            screenPoint.set(pf)
        }
    }
}
