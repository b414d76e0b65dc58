/*
 * Draws the latitude and longitude grid with degree labels over a map view. Below the view's
 * unique tile zoom it draws only solid lines at 85°S, the equator, 85°N and the meridians at -180,
 * 0 and 180. Otherwise it measures how many degrees a fixed pixel spacing covers at the view
 * centre, rounds that to a 1, 2 or 5 step, and draws every grid line across the clamped view
 * bounds in a style chosen by how round its value is. Labels then follow at a step taken from the
 * tick length. The step helpers read mapRect and overwrite the shared scratch points and geo
 * points, so mapRect must be filled before they run.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect

import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.ui.HAlign
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VAlign

import app.coords.CoordFormat
import app.coords.GridMath
import app.coords.LogUtil

import com.miberen.mapapp.StringIds

import com.miberen.mapapp.DimenIds

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws a latitude/longitude graticule with labels.
 * Below the unique tile zoom-level of the mapView only a few fixed parallels and meridians are drawn.
 */
class GraticuleLayer(ctx: Context) : AbstractGraticuleLayer(ctx) {

    private val niceMultipliers = doubleArrayOf(1.0, 2.0, 5.0)

    private val mapRect = Rect()
    private val rotationMatrix = Matrix()
    private val pointsA = FloatArray(2)
    private val pointsB = FloatArray(2)
    private val geoA = AGeoPoint()
    private val geoB = AGeoPoint()
    private val geoC = AGeoPoint()

    /**
     * Read against coordinates scaled by 1e6 in categoryIndex, these are 10, 5 and 2 degrees at
     * multiplier 1, and tenths of that at each lower power.
     */
    private val categoryFactors = intArrayOf(10000000, 5000000, 2000000)

    private val gridSpacing = ctx.resources.getDimension(DimenIds.graticule_spacing)

    // TextLabel takes the text size (the graticule's, derived from its density), then the text
    // and halo colours, in that order for both labels.
    private val horizontalLabel = TextLabel(
        ctx,
        null,
        this.textSize,
        this.labelColor,
        this.labelHaloColor,
        HAlign.CENTER,
        VAlign.TOP
    )
    private val verticalLabel = TextLabel(
        ctx,
        null,
        this.textSize,
        this.labelColorAlt,
        this.labelHaloColorAlt,
        HAlign.RIGHT,
        VAlign.CENTER
    )

    override fun getTitle(ctx: Context): String = ctx.getString(StringIds.graticule)

    override fun draw(canvas: Canvas, mapView: MapView, drawTarget: MapLayer.DrawTarget, matrix: Matrix?) {
        // Below the unique tile zoom the view bounds are not used; only the six fixed lines are
        // drawn and the method ends.
        if (mapView.zoomLevel < mapView.uniqueTileZoomLevel) {
            drawParallel(canvas, mapView, -85.0)
            drawParallel(canvas, mapView, 0.0)
            drawParallel(canvas, mapView, 85.0)
            drawMeridian(canvas, mapView, -180.0)
            drawMeridian(canvas, mapView, 0.0)
            drawMeridian(canvas, mapView, 180.0)
            return
        }

        mapView.fillBoundingBox(bounds)
        // mapRect must be set before lonStep and latStep, which take its centre as the measuring
        // point.
        mapView.getViewBounds(mapRect)
        mapView.getMapCenter(geoC)

        // Latitudes are clamped to ±85 and longitudes to ±180, the range the lines are drawn in.
        val northing = min(bounds.north, 85.0)
        val southing = max(bounds.south, -85.0)
        val westing = max(bounds.west, -180.0)
        val easting = min(bounds.east, 180.0)

        val gridLineStepEasting = lonStep(mapView, gridSpacing)
        val gridLineStepNorthing = latStep(mapView, gridSpacing)

        var southingLoop = max(GridMath.floorToStep(southing, gridLineStepNorthing), -85.0)
        val northingLoop = min(GridMath.ceilToStep(northing, gridLineStepNorthing), 85.0)
        val westingLoop = max(GridMath.floorToStep(westing, gridLineStepEasting), -180.0)
        val eastingLoop = min(GridMath.ceilToStep(easting, gridLineStepEasting), 180.0)

        val xmax = max(westingLoop, eastingLoop)
        val ymax = max(southingLoop, northingLoop)

        val exponentE = GridMath.exponent(xmax)
        val exponentN = GridMath.exponent(ymax)

        val fromExponentE = GridMath.exponent(gridLineStepEasting)
        val fromExponentN = GridMath.exponent(gridLineStepNorthing)

        var key: Int

        var curNorthing: Double
        var curEasting: Double

        // Each meridian spans the full view height, not only the step-aligned range.
        val minNorthing = min(bounds.north, bounds.south)
        val maxNorthing = max(bounds.north, bounds.south)

        // easting -> longitude -> meridian/north-south lines (vertical lines, at least for the base/normal map view)
        curEasting = westingLoop
        while (curEasting <= eastingLoop) {
            // The category from lineCategory is passed straight on as the paint style.
            key = lineCategory(curEasting, exponentE, fromExponentE)

            mapView.lineToPixels(minNorthing, curEasting, maxNorthing, curEasting, startPoint, endPoint, true)
            drawSegment(canvas, startPoint, endPoint, key)

            curEasting += gridLineStepEasting
        }

        val minEasting = min(bounds.west, bounds.east)
        val maxEasting = max(bounds.west, bounds.east)

        // northing -> latitude -> parallel lines (horizontal lines, at least for the base/normal map view)
        curNorthing = southingLoop
        while (curNorthing <= northingLoop) {
            key = lineCategory(curNorthing, exponentN, fromExponentN)

            LogUtil.log("easting step cat: $key")

            mapView.lineToPixels(curNorthing, minEasting, curNorthing, maxEasting, startPoint, endPoint, true)
            drawSegment(canvas, startPoint, endPoint, key)

            curNorthing += gridLineStepNorthing
        }

        val mapRotation = mapView.mapRotation

        // The extra offset for horizontal labels grows with |sin(2·rotation)|: it is zero at 0°,
        // 90° and 180° and largest at 45°, e.g. 6 px at density 2.
        val drawOffsetH = 3 * density * abs(sin(2f * mapRotation * (PI / 180.0))).toFloat()

        //
        // draw easting labels (longitude)
        //
        // The label steps are derived from the tick length.
        val labelStepEasting = lonStep(mapView, tickLength)
        val labelStepNorthing = latStep(mapView, tickLength)

        // One step past the eastern edge, so the label loop includes the step beyond east.
        val eastingLoopB = GridMath.floorToStep(easting, labelStepEasting) + labelStepEasting

        // draw easting ("longitude") labels
        var gridLine = GridMath.ceilToStep(westing, labelStepEasting)
        while (gridLine <= eastingLoopB) {
            // Each label sits at the start point returned for the meridian run from 85°S to the
            // centre latitude in geoC.
            mapView.lineToPixels(-85.0, gridLine, geoC.latitude, gridLine, startPoint, endPoint, true)

            val x = startPoint.x
            val y = startPoint.y

            horizontalLabel.setOffset(labelOffset + drawOffsetH)
            horizontalLabel.setText(CoordFormat.formatDegrees(gridLine))
            horizontalLabel.draw(canvas, x, y, mapRotation)

            gridLine += labelStepEasting
        }

        //
        // Draw northing labels (latitude)
        //
        southingLoop = GridMath.ceilToStep(southing, labelStepNorthing)
        val northingLoopB =
            GridMath.floorToStep(northing, labelStepNorthing) + labelStepNorthing

        gridLine = southingLoop
        while (gridLine <= northingLoopB) {
            // Latitude labels are anchored at the start of a one-step segment beginning at
            // westingLoop.
            mapView.lineToPixels(gridLine, westingLoop, gridLine, westingLoop + labelStepEasting, startPoint, endPoint, true)

            val x = startPoint.x
            val y = startPoint.y

            // Latitude labels are offset by the text size, longitude labels by labelOffset.
            verticalLabel.setOffset(textSize)
            verticalLabel.setText(CoordFormat.formatDegrees(gridLine))
            verticalLabel.draw(canvas, x, y, mapRotation)

            gridLine += labelStepNorthing
        }

    }

    /**
     * d is the total number of categories categoryIndex can count over, three per exponent from
     * from to to, and the index is scaled onto styles 0 to 3. E.g. from 2 to 0 gives d 9, so index
     * 4 maps to round(1.33) = 1, the faded paint, and index 9, where no factor matched, maps to 3,
     * the path-drawn dash.
     */
    private fun lineCategory(easting: Double, from: Int, to: Int): Int {
        val e = GridMath.round(easting, abs(to))
        val cat = categoryIndex(e, from, to)
        val d = (categoryFactors.size * (abs(from - to) + 1)).toDouble()

        LogUtil.log("val: $e (${(e * 1E6).toInt()}), cat: $cat , d  : $d")
        return (cat / d * 3.0).roundToInt()
    }

    /**
     * @return Index in factor list
     */
    private fun categoryIndex(easting: Double, from: Int, to: Int): Int {
        // Multiples of 10 always take category 0; -20.0 % 10 is -0.0, which also equals 0.0.
        if (isRoundStep(easting)) return 0

        // Degrees become integer micro-degrees so divisibility can be tested with %.
        val xInt = (1e6 * easting).toInt()
        var idx = 0

        // Powers are tried from coarse to fine, each with the three factors, and the running index
        // of the first factor that divides is returned; with from 2 and to 0, 5.0 fails at 100,
        // 50, 20 and 10 degrees, then matches 5 degrees at index 4.
        for (i in from downTo to) {
            val multiplier = 10.0.pow((i - 1).toDouble())
            for (f in categoryFactors.indices) {
                val factor = (multiplier * categoryFactors[f]).toInt()
                if (xInt % factor == 0)
                    return idx
                idx++
            }
        }
        // If nothing divides, the index equals the count of all factors tried.
        return idx
    }

    /**
     * Measures a vertical pixel span of sizeHeight centred on mapRect and rotated with the map
     * about that centre, converts both ends to geo points, and rounds their latitude difference
     * with niceStep.
     */
    private fun latStep(mapView: MapView, sizeHeight: Float): Double {
        val hH = sizeHeight / 2f
        val centerX = mapRect.centerX().toFloat()
        val centerY = mapRect.centerY().toFloat()

        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, centerX, centerY)

        pointsA[0] = centerX
        pointsA[1] = centerY - hH
        rotationMatrix.mapPoints(pointsA)

        mapView.pixelToGeo(pointsA[0], pointsA[1], geoA)
        pointsB[0] = centerX
        pointsB[1] = centerY + hH
        rotationMatrix.mapPoints(pointsB)

        mapView.pixelToGeo(pointsB[0], pointsB[1], geoB)

        return niceStep(abs(geoB.latitude - geoA.latitude))
    }

    /**
     * The same measurement along the horizontal, giving a rounded longitude difference.
     */
    private fun lonStep(mapView: MapView, sizeWidth: Float): Double {
        val hW = sizeWidth / 2f
        val centerX = mapRect.centerX().toFloat()
        val centerY = mapRect.centerY().toFloat()

        rotationMatrix.reset()
        rotationMatrix.postRotate(mapView.mapRotation, centerX, centerY)

        pointsA[0] = centerX - hW
        pointsA[1] = centerY
        rotationMatrix.mapPoints(pointsA)

        mapView.pixelToGeo(pointsA[0], pointsA[1], geoA)

        pointsB[0] = centerX + hW
        pointsB[1] = centerY
        rotationMatrix.mapPoints(pointsB)

        mapView.pixelToGeo(pointsB[0], pointsB[1], geoB)

        return niceStep(abs(geoB.longitude - geoA.longitude))
    }

    /**
     * @return The first value of 1, 2 or 5 times a power of ten that is greater than [d]
     */
    private fun niceStep(d: Double): Double {
        // If d scaled by 10^mPow is 5 or more, even 5·10^mPow cannot exceed d, so the next power
        // is used; then 1, 2 and 5 times 10^mPow are tried in turn. With mPow -1, d 0.37 gives
        // 0.5, while d 0.62 moves to power 0 and gives 1.0.
        var mPow = GridMath.exponent(d)

        val v = d / 10.0.pow(mPow.toDouble())
        if (v >= 5) {
            mPow++
        }
        var mFactor: Double
        for (mul in niceMultipliers) {
            mFactor = 10.0.pow(mPow.toDouble()) * mul
            if (d / mFactor < 1) {
                return mFactor
            }
        }

        // Fallback when none of the three multiples exceeds d.
        return 1.0
    }


    private fun isRoundStep(value: Double) = value % 10 == 0.0

    /**
     * The labels hold their own text size, so the one derived from the new density is passed on
     * here.
     */
    override fun onDensityChanged(density: Float) {
        // The parent recomputes textSize first, so the labels receive the new value.
        super.onDensityChanged(density)
        this.horizontalLabel.setTextSize(this.textSize)
        this.verticalLabel.setTextSize(this.textSize)
    }

    private fun drawParallel(canvas: Canvas, mapView: MapView, latitude: Double) {
        // A full parallel from -180 to 180, always solid, labelled at its start point with the
        // vertical label.
        mapView.lineToPixels(latitude, -180.0, latitude, 180.0, startPoint, endPoint, true)
        drawSegment(canvas, startPoint, endPoint, 0)

        val textLabel = this.verticalLabel
        textLabel.setOffset(textSize)
        textLabel.setText(CoordFormat.formatDegrees(latitude))
        textLabel.draw(
            canvas, startPoint.x,
            startPoint.y, mapView.mapRotation
        )
    }

    private fun drawMeridian(canvas: Canvas, mapView: MapView, longitude: Double) {
        // A meridian from 85°S to 85°N, always solid, labelled at its start point with the
        // horizontal label.
        mapView.lineToPixels(-85.0, longitude, 85.0, longitude, startPoint, endPoint, true)
        drawSegment(canvas, startPoint, endPoint, 0)

        val l = horizontalLabel
        l.setOffset(labelOffset)
        l.setText(CoordFormat.formatDegrees(longitude))
        l.draw(canvas, startPoint.x, startPoint.y, mapView.mapRotation)
    }
}
