package com.miberen.mapapp

import app.coords.CoordFormat
import app.coords.GeoCalculator
import app.coords.TileDownloadCallbacks
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import geo.AltitudePoint

/**
 * Walks along a track, yields the tiles the track passes.
 *
 * @param points List of points of the track.
 * @param tileSize The size of the tiles in pixels; the walk steps 4 pixels along the line.
 */
class TileLineWalker(private val points: ArrayList<out AltitudePoint>?, private val tileSize: Int, tolerance: Float) {

    /**
     * Checked in init to be at least 2, so there is always one segment.
     */
    private val pointCount: Int
    private val projection: TileDownloadCallbacks.Projection = TileDownloadCallbacks.WebMercator
    private val segment = Segment()
    private val tileA = LongArray(2)
    private val tileB = LongArray(2)
    private val coords = DoubleArray(2)

    private val bbox = BBox84()

    // use a GeoPoint to get the destination point in tmpPoint
    private val tmpPoint = AGeoPoint()

    private val pointA = AGeoPoint()
    private val pointB = AGeoPoint()
    private var currentPoint = AGeoPoint()
    /**
     * Two-element list. Index 1 is the current segment end and index 0 the advancing position,
     * used for moveAlong.
     */
    private val segmentPoints = ArrayList<AltitudePoint>()

    /**
     * Start values that no real tile matches, so the first emitTile always reports.
     */
    private var lastX = Long.MAX_VALUE
    private var lastY = Long.MIN_VALUE
    private var lastZoom = -1

    /**
     * Fewer than two points, or null, throws IllegalArgumentException.
     */
    init {
        if (points == null || points.size < 2) throw IllegalArgumentException()

        pointCount = points.size
        segmentPoints.add(points[0])
        segmentPoints.add(points[1])
    }

    /**
     * Emits a Tile down to the [TileDownloadCallbacks.TileDownloadListener].
     */
    private fun emitTile(x: Long, y: Long, z: Int, listener: TileDownloadCallbacks.TileDownloadListener) {
        // Only repeats of the directly preceding tile are dropped. A tile revisited later is
        // emitted again.
        if (lastX != x || lastY != y || lastZoom != z) {
            listener.onTile(x, y, z)
            lastX = x
            lastY = y
            lastZoom = z
        }
    }

    /**
     * Walk a straight line from [startX]/[startY] to [endX]/[endY].
     *
     * @return 'true' if the [endX]/[endY]-Tile is reached, otherwise 'false'.
     */
    private fun walkStraight(
        startX: Long, startY: Long, endX: Long, endY: Long,
        z: Int,
        listener: TileDownloadCallbacks.TileDownloadListener
    ): Boolean {
        val px = startX
        var py = startY
        // Handles tiles that share a column or a row. Both end tiles are included, because the
        // loop stops one step past the end.
        if (px == endX && py != endY) {
            //move along y
            val dir = if (py < endY) 1L else -1L
            var y = py
            while (y != endY + dir) {
                emitTile(px, y, z, listener)
                y += dir
            }
            return true
        } else if (py == endY && px != endX) {
            //move along x
            val dir = if (px < endX) 1L else -1L
            var x = px
            while (x != endX + dir) {
                emitTile(x, py, z, listener)
                x += dir
            }
            return true
        }

        // False when the tiles differ on both axes, or are identical.
        return false
    }

    /**
     * Check every segment.
     */
    private fun walkSegments(z: Int, listener: TileDownloadCallbacks.TileDownloadListener) {

        var i = 1
        while (i < pointCount) {
            segment.set(points!![i - 1], points[i])
            walkSegment(segment, z, listener)
            i++
        }
    }

    /**
     * Walk from the start of the given [segment] to it's end.
     */
    private fun walkSegment(segment: Segment, z: Int, listener: TileDownloadCallbacks.TileDownloadListener) {

        projectTile(segment.start!!, z, tileA)
        projectTile(segment.end!!, z, tileB)

        var px = tileA[0]
        var py = tileA[1]

        val endX = tileB[0]
        val endY = tileB[1]

        // Start and end in the same tile emit just that tile.
        if (px != endX || py != endY) {
            if (walkStraight(px, py, endX, endY, z, listener)) return

            emitTile(px, py, z, listener) // yield the very first tile on the segment.

            // Step length equals 4 pixels in meters, taken at the segment start latitude.
            val mStep = projection.metersPerPixel(segment.start!!.latitude, z, tileSize) * 4 /* use 4px as default step size */

            segmentPoints.set(1, segment.end!!)
            currentPoint.set(segment.start!!)
            while (true) {

                projection.tileToLatLon(px, py, z, coords)
                val nwLat = coords[0]
                val nwLon = coords[1]

                projection.tileToLatLon(px + 1, py + 1, z, coords)
                val seLat = coords[0]
                val seLon = coords[1]


                // The GEO-Coordinates of the corners of the current tile
                bbox.set(nwLat, seLon, seLat, nwLon)

                // check the segment against the top border
                if (CoordFormat.intersects(bbox.fillNorthWest(pointA), bbox.fillNorthEast(pointB), currentPoint, segment.end!!, false, tmpPoint)) {
                    py--
                } else if (CoordFormat.intersects(bbox.fillNorthEast(pointA), bbox.fillSouthEast(pointB), currentPoint, segment.end!!, false, tmpPoint)) {
                    px++
                } else if (CoordFormat.intersects(bbox.fillSouthWest(pointA), bbox.fillSouthEast(pointB), currentPoint, segment.end!!, false, tmpPoint)) {
                    py++
                } else if (CoordFormat.intersects(bbox.fillSouthWest(pointA), bbox.fillNorthWest(pointB), currentPoint, segment.end!!, false, tmpPoint)) {
                    px--
                }

                emitTile(px, py, z, listener)
                var ox = px
                var oy = py

                // Once the walk reaches the end tile's row or column, the straight walk finishes
                // the segment.
                if (walkStraight(px, py, endX, endY, z, listener)) break

                // Moves the current position mStep meters on from the intersection point, toward
                // the segment end.
                advance(tmpPoint, mStep)
                projectTile(currentPoint, z, tileA)

                px = tileA[0]
                py = tileA[1]

                if (px != ox || py != oy) { // check if we moved away from the current point
                    emitTile(px, py, z, listener)
                    ox = px
                    oy = py
                }
                // Without reaching the end tile the loop keeps advancing.
                if (ox == endX && oy == endY) break
            }
        } else {
            emitTile(px, py, z, listener)
        }
    }

    private fun advance(p: AGeoPoint, meters: Double) {
        // currentPoint now shares the instance passed in, which is tmpPoint from walkSegment.
        currentPoint = p
        segmentPoints.set(0, p)
        val dist = GeoCalculator().distance(currentPoint, segmentPoints[1])
        CoordFormat.moveAlong(segmentPoints, dist, meters, p)
    }

    private fun projectTile(p: AltitudePoint, z: Int, out: LongArray) {
        projection.projectToTile(p.latitude, p.longitude, z, out)
    }

    /**
     * Count the tiles on the line.
     */
    fun countTiles(fromZoom: Int, toZoom: Int): Long {
        // Counts emitted tiles, so a tile revisited after leaving it counts again.
        val counter = TileDownloadCallbacks.TileCounter()
        walkRange(fromZoom, toZoom, counter)
        return counter.count
    }

    /**
     * Walk along the track and callback every tile hit.
     *
     * Please note: The [TileDownloadCallbacks.TileDownloadListener.onFinished] will be called at the end of the walk.
     */
    fun walkRange(fromZoom: Int, toZoom: Int, callback: TileDownloadCallbacks.TileDownloadListener) {
        // With fromZoom greater than toZoom no tile is walked, but onFinished is still called.
        var z = fromZoom
        while (z <= toZoom) {
            walkSegments(z, callback)
            if (z == toZoom) break
            z++
        }
        callback.onFinished()
    }

    /**
     * Helper class to store a segment of the track.
     */
    private class Segment {
        var start: AltitudePoint? = null
            private set
        var end: AltitudePoint? = null
            private set

        /**
         * Initialize the segment.
         */
        fun set(start: AltitudePoint, end: AltitudePoint) {
            this.start = start
            this.end = end
        }
    }
}
