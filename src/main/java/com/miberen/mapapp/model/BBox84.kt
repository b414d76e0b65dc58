package com.miberen.mapapp.model

import android.os.Parcel
import android.os.Parcelable
import app.coords.CoordFormat
import app.coords.GeoCalculator
import geo.AltitudePoint
import geo.LatLonPoint
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A bounding box given by its north, east, south and west bounds in degrees.
 * West may be greater than east if the box crosses the International Date Line.
 */
class BBox84 : Parcelable {

    // reusable corner points for the distance calculations
    private val _northWest: AGeoPoint = AGeoPoint()
    private val _northEast: AGeoPoint = AGeoPoint()
    private val _southWest: AGeoPoint = AGeoPoint()
    private val _southEast: AGeoPoint = AGeoPoint()

    private val calculator: GeoCalculator by lazy {
        GeoCalculator()
    }

    private val decimalFormat: DecimalFormat by lazy {
        DecimalFormat("###.###")
    }

    var north: Double = 0.0
        private set
    var east: Double = 0.0
        private set
    var south: Double = 0.0
        private set
    var west: Double = 0.0
        private set


    constructor()

    constructor(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) {
        this.north = latNorth
        this.east = lonEast
        this.south = latSouth
        this.west = lonWest
    }

    private constructor(parcel: Parcel) {
        north = parcel.readDouble()
        south = parcel.readDouble()
        west = parcel.readDouble()
        east = parcel.readDouble()
    }

    constructor(northWest: AGeoPoint, southEast: AGeoPoint) : this(
        latNorth = northWest.latitude,
        lonEast = southEast.longitude,
        latSouth = southEast.latitude,
        lonWest = northWest.longitude
    )

    constructor(bbox: BBox84) {
        this.north = bbox.north
        this.south = bbox.south
        this.west = bbox.west
        this.east = bbox.east
    }

    /**
     * Get the North-West point (Top-Left). Note that this may not be the geographically
     * furthest-west point if the box crosses the International Date Line.
     * @return the North-West [AGeoPoint].
     */
    fun fillNorthWest(reuse: AGeoPoint): AGeoPoint {
        reuse.set(north, west)
        return reuse
    }

    /**
     * Get the North-East point (Top-Right).
     * @return the North-East [AGeoPoint].
     */
    fun fillNorthEast(reuse: AGeoPoint = AGeoPoint()): AGeoPoint {
        reuse.set(north, east)
        return reuse
    }

    /**
     * Get the South-West point (Bottom-Left). Note that this may not be the geographically
     * furthest-west point if the box crosses the International Date Line.
     * @return the South-West [AGeoPoint].
     */
    fun fillSouthWest(reuse: AGeoPoint): AGeoPoint {
        reuse.set(south, west)
        return reuse
    }

    /**
     * Get the South-East point (Bottom-Right).
     * @return the South-East [AGeoPoint].
     */
    fun fillSouthEast(reuse: AGeoPoint): AGeoPoint {
        return reuse.set(south, east)
    }

    /**
     * Get the maximum width of this bounding box, the longer of the top and the bottom edge.
     *
     * @return the maximum width.
     */
    fun getMaxWidth(): Double {
        return max(
            calculator.distance(fillNorthWest(_northWest), fillNorthEast(_northEast)),
            calculator.distance(fillSouthWest(_southWest), fillSouthEast(_southEast))
        )
    }

    /**
     * Reduce this bounding box to its intersection with another bounding box,
     * if the two intersect.
     *
     * @param bbox the bounding box to intersect with. Must not be `null`.
     * @return `true` if the bounding boxes intersect; `false` otherwise.
     * Note: If they do not intersect, this bounding box is NOT modified.
     */
    fun extendIfIntersects(bbox: BBox84): Boolean {
        if (intersects(bbox)) {
            unionInto(this, bbox)
            return true
        }
        return false
    }

    /**
     * Check whether this bounding box intersects another one.
     *
     * @param bbox the bounding box. Must not be `null`.
     * @return `true` if the bounding boxes intersect; `false` otherwise.
     */
    fun intersects(bbox: BBox84): Boolean {
        return west < bbox.east && bbox.west < east && north > bbox.south && bbox.north > south
    }

    /**
     * Check if this bounding box has the same bounds as another.
     *
     * @param other the other bounding box.
     * @return `true` if the other box is identical to this one; `false` otherwise.
     */
    fun isSameBounds(other: BBox84?): Boolean {
        return other != null &&
                north == other.north &&
                south == other.south &&
                east == other.east &&
                west == other.west
    }

    /**
     * Check if this bounding box is properly defined: latitudes within [-90, 90],
     * longitudes within [-180, 180], north above south and east greater than west.
     */
    val isValid: Boolean
        get() {
            return north <= 90 && south >= -90 &&
                    east <= 180 && west >= -180 &&
                    north > south &&
                    east > west
        }

    /**
     * Determine if this bounding box physically crosses the Anti-Meridian (International Date Line).
     *
     * @return `true` if the bounding box wraps around +/- 180 degrees.
     */
    fun crossesDateline(): Boolean {
        return west > east
    }

    /**
     * Normalize this bounding box assuring correct values.
     *
     * @return this bounding box instance.
     */
    fun normalize(): BBox84 {
        if (north > 90) {
            north = 90.0
        }

        if (south < -90) {
            south = -90.0
        }

        if ((east % 360f) > 180f) {
            east %= 360f
            east -= 360f
        }
        if ((west % 360f) < -180f) {
            west %= 360f
            west += 360f
        }

        return this
    }

    /**
     * Set this bounding box to the given values.
     *
     * @param north the top value (max Lat).
     * @param east the right value (max Lon).
     * @param south the bottom value (min Lat).
     * @param west the left value (min Lon).
     */
    fun set(north: Double, east: Double, south: Double, west: Double) {
        this.north = north
        this.south = south
        this.west = west
        this.east = east
    }

    /**
     * Copy values from another BBox.
     *
     * @param bbox the bounding box to copy values from.
     */
    fun copyFrom(bbox: BBox84) {
        this.north = bbox.north
        this.south = bbox.south
        this.west = bbox.west
        this.east = bbox.east
    }


    /**
     * Set the bottom left (Min Lat, Min Lon) value.
     *
     * @param west the left value (Longitude).
     * @param south the bottom value (Latitude).
     */
    fun setSouthWest(west: Double, south: Double) {
        this.west = west
        this.south = south
    }

    /**
     * Set the top right (Max Lat, Max Lon) value.
     *
     * @param east the right value (Longitude).
     * @param north the top value (Latitude).
     */
    fun setNorthEast(east: Double, north: Double) {
        this.east = east
        this.north = north
    }

    /**
     * Get a ';' delimited string representation of this bounding box.
     * Order: North;East;South;West
     *
     * @return the string representation.
     */
    fun toDelimitedString(): String {
        return "$north;$east;$south;$west"
    }

    /**
     * Check if this bounding box contains the given coordinates.
     * Handles regular boxes and boxes crossing the International Date Line.
     *
     * @param lat the location's latitude.
     * @param lon the location's longitude.
     * @return `true` if the bounding box contains the described location.
     */
    fun contains(lat: Double, lon: Double): Boolean {
        // Standard non-dateline check
        if (lat <= north && lat > south) {
            if (lon >= west && lon <= east) {
                return true
            }
        }

        // Dateline Crossing Check for input (-180 to 180 lon)
        if (crossesDateline()) {
            val bboxMaxEast = east + 360.0
            val searchLon = if (lon < 0) {
                lon + 360.0
            } else {
                lon
            }

            if (lat <= north && lat > south) {
                if (searchLon >= west && searchLon <= bboxMaxEast) {
                    return true
                }
            }
        }

        // Check again with the normalized coordinates
        val scaledLonInputVal = CoordFormat.TrackDistance.normalizeLongitude(lon)
        val scaledLatInputVal = CoordFormat.TrackDistance.normalizeLatitude(lat)
        if (scaledLatInputVal <= north && scaledLatInputVal > south &&
            scaledLonInputVal >= west && scaledLonInputVal <= east
        ) {
            return true
        }

        if (west < -180.0 && east < 0) {
            // example: -185.2f to -10f
            return if (scaledLatInputVal <= north && scaledLatInputVal > south &&
                scaledLonInputVal >= 360f + west &&
                scaledLonInputVal <= 360f + east
            ) {
                true
            } else {
                false
            }
        }


        return false
    }

    /**
     * Check if this bounding box contains the given point.
     *
     * @param pd the [LatLonPoint] location to check.
     * @return `true` if the bounding box contains the given location.
     */
    operator fun contains(pd: LatLonPoint): Boolean {
        return contains(pd.latitude, pd.longitude)
    }

    /**
     * Check if this bounding box contains the given location.
     *
     * @param gPoint the [AltitudePoint] location to check.
     * @return `true` if the bounding box contains the given location.
     */
    operator fun contains(gPoint: AltitudePoint): Boolean {
        return contains(gPoint.latitude, gPoint.longitude)
    }

    /**
     * Check if this bounding box contains the given bounding box.
     *
     * @param bbox [BBox84] instance
     * @return `true` if this box contains the other box entirely.
     */
    operator fun contains(bbox: BBox84): Boolean {
        // A box contains another if all bounds of the inner box lie within the outer bounds.
        return bbox.north <= north && bbox.south >= south &&
                bbox.east <= east && bbox.west >= west
    }

    /**
     * Expand the region of this BBox so that it includes the given location.
     *
     * @param lat the latitude
     * @param lon the longitude
     * @return this bounding box.
     */
    fun expandToInclude(lat: Double, lon: Double): BBox84 {
        set(
            north = max(north, lat),
            east = max(east, lon),
            south = min(south, lat),
            west = min(west, lon)
        )
        return this
    }

    /**
     * Extend this bounding box with the values from another bounding box.
     * If this bounding box has all bounds set to 0.0, the values of the other one are copied.
     *
     * @param other the other bounding box.
     * @return this bounding box.
     */
    fun union(other: BBox84?): BBox84 {
        if (other == null) return this
        if (south == .0 && north == .0 && east == .0 && west == .0)
            copyFrom(other) else {
            south = min(south, other.south)
            west = min(west, other.west)
            north = max(north, other.north)
            east = max(east, other.east)
        }
        return this
    }

    /**
     * Get the center point of this BBox.
     *
     * @param reuse An optional instance to reuse.
     * @return the center point.
     */
    fun getCenter(reuse: AGeoPoint = AGeoPoint()): AGeoPoint {
        pointAt(.5f, .5f, reuse)
        return reuse
    }

    /**
     * Get the diagonal distance of this bounding box, measured from the north-west
     * to the south-east corner.
     *
     * @return the length of the diagonal.
     */
    fun getDiagonal(): Double {
        return calculator.distance(fillNorthWest(_northWest), fillSouthEast(_northEast))
    }

    /**
     * Get the point at a relative position inside the bounding box.
     * Note that relX handles the horizontal wrap-around if the box crosses the Date Line.
     *
     * @param relX the relative x position inside the bounding box. Must be in the range of `[0.0 .. 1.0]`.
     * relX = 0.0f is at west, relX = 1.0f is at east.
     * @param relY the relative y position inside the bounding box. Must be in the range of `[0.0 .. 1.0]`.
     * relY = 0.0f is at top (north), relY = 1.0f is at bottom (south).
     * @return the point, should not be `null`.
     */
    fun pointAt(relX: Float, relY: Float, reuse: AGeoPoint?): AGeoPoint {
        val point = reuse ?: AGeoPoint()

        val lat = north - (relY * latSpan)

        var lon = west + (relX * lonSpan)

        var resultLat = lat
        while (resultLat > 90.0) { resultLat -= 180.0 }
        while (resultLat < -90.0) { resultLat += 180.0 }

        var resultLon = lon
        // Ensure longitude wraps correctly around if crossing the dateline
        while (resultLon > 180.0) { resultLon -= 360.0 }
        while (resultLon < -180.0) { resultLon += 360.0 }

        point.set(resultLat, resultLon)
        return point
    }

    /**
     * Determines the maximum height of this spanned area.
     */
    val maxHeight: Double
        get() {
            return max(calculator.distance(fillNorthWest(_northWest), fillSouthWest(_southWest)),
                calculator.distance(fillNorthEast(_northEast), fillSouthEast(_southEast)))
        }

    /**
     * Get the latitudinal span of this BBox. This is straightforward as Latitude doesn't wrap.
     *
     * @return the latitude span.
     */
    val latSpan: Double
        get() {
            return abs(north - south)
        }

    /**
     * Get the longitudinal span of this BBox. This is trickier due to wrapping.
     * Will correctly calculate the difference even when straddling the Date Line.
     *
     * @return the longitude span.
     */
    val lonSpan: Double
        get() {
            var eastVal = east
            if (crossesDateline()) {
                eastVal += 360.0
            }
            return abs(eastVal - west)
        }

    /**
     * Two bounding boxes are equal if they have the same bounds.
     */
    override fun equals(other: Any?): Boolean {
        return other is BBox84 && isSameBounds(other)
    }

    override fun hashCode() = listOf(north, east, south, west).hashCode()

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "N:${decimalFormat.format(north)} - S:${decimalFormat.format(south)}; W:${decimalFormat.format(west)}- E:${decimalFormat.format(east)}"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(north)
        dest.writeDouble(south)
        dest.writeDouble(west)
        dest.writeDouble(east)
    }

    /**
     * Internal helper that modifies b0 in-place to be the intersection with b1.
     * This assumes they do indeed intersect (tested by intersects())
     */
    private fun unionInto(b0: BBox84, b1: BBox84) {
        if (b0.west < b1.west) b0.west = b1.west

        if (b0.north > b1.north) b0.north = b1.north

        if (b0.east > b1.east) b0.east = b1.east

        if (b0.south < b1.south) b0.south = b1.south
    }

    companion object {

        /**
         * Bounding box covering the world between the latitudes -85 and 85.
         */
        @JvmStatic
        val WORLD: BBox84 = BBox84(85.0, 180.0, -85.0, -180.0)

        /**
         * Create a bounding box from a collection of points.
         * If consecutive points cross the date line, east and west of the result are swapped.
         *
         * @param gPoints alist of geo-points.
         * @return the bounding box.
         */
        fun fromGPoints(gPoints: List<AltitudePoint>): BBox84 {
            var maxLat = Int.MIN_VALUE.toDouble()
            var minLat = Int.MAX_VALUE.toDouble()

            var minLon = Int.MAX_VALUE.toDouble()
            var maxLon = Int.MIN_VALUE.toDouble()
            var lastPoint: AltitudePoint? = null
            var alwaysCross = false

            for (current in gPoints) {
                if (!alwaysCross && lastPoint != null) {
                    alwaysCross = CoordFormat.TrackDistance.crossesDateLine(lastPoint, current)
                }

                val curLat = current.latitude
                val curLon = current.longitude

                minLat = min(minLat, curLat)
                minLon = min(minLon, curLon)

                maxLat = max(maxLat, curLat)
                maxLon = max(maxLon, curLon)

                lastPoint = current
            }

            if (alwaysCross) {
                val temp = minLon
                minLon = maxLon
                maxLon = temp
            }

            return BBox84(maxLat, maxLon, minLat, minLon)
        }

        /**
         * Create a bounding box from a collection of [AltitudePoint]s
         *
         * @param points the points
         * @return the bounding box
         */
        fun fromPoints(points: List<AltitudePoint>): BBox84 {
            return fromGPoints(points)
        }

        /**
         * Parse a bounding box from a ';' delimited string.
         * Format expected: North;East;South;West
         *
         * @param s the delimited string.
         * @return the bounding box.
         * @throws IllegalArgumentException if the string is `null` or has fewer than 4 parts.
         */
        fun parse(s: String?): BBox84 {
            if (s == null) {
                throw IllegalArgumentException()
            }
            val split = s.split(";")
            if (split.size < 4) {
                throw IllegalArgumentException()
            }
            return BBox84(
                split[0].toDouble(),
                split[1].toDouble(),
                split[2].toDouble(),
                split[3].toDouble()
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<BBox84> = object : Parcelable.Creator<BBox84> {
            override fun createFromParcel(parcel: Parcel): BBox84 {
                return BBox84(parcel)
            }

            override fun newArray(size: Int): Array<BBox84?> {
                return arrayOfNulls(size)
            }
        }
    }
}
