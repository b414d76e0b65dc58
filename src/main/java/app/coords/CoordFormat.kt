package app.coords

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import geo.AltitudePoint
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.floor

/**
 * Locale-independent number text for coordinates (files, URLs, URIs), and coordinate maths.
 */
object CoordFormat {
    private val symbols = DecimalFormatSymbols(Locale.US)
    private val coordinateFormat = DecimalFormat("0.0######", symbols)
    private val altitudeFormat = DecimalFormat("0.#", symbols)
    private val degreesFormat = DecimalFormat("0.##", symbols)

    /** Degrees with up to 7 decimals (about 1 cm), '.' as separator. */
    fun formatCoordinate(d: Double): String = synchronized(coordinateFormat) { coordinateFormat.format(d) }

    fun formatAltitude(alt: Number): String = synchronized(altitudeFormat) { altitudeFormat.format(alt.toDouble()) }

    /** A grid label: "7.5°". */
    fun formatDegrees(d: Double): String = synchronized(degreesFormat) { degreesFormat.format(d) } + "°"

    /**
     * Whether segment a-b meets segment c-d, taken in the lat/lon plane (fine for tile-sized
     * spans); the crossing point goes into [out]. With [asLines] the lines through them count.
     */
    fun intersects(
        a: AltitudePoint, b: AltitudePoint, c: AltitudePoint, d: AltitudePoint,
        asLines: Boolean, out: AGeoPoint
    ): Boolean {
        val rx = b.longitude - a.longitude
        val ry = b.latitude - a.latitude
        val sx = d.longitude - c.longitude
        val sy = d.latitude - c.latitude
        val denom = rx * sy - ry * sx
        if (denom == 0.0) return false // parallel
        val qx = c.longitude - a.longitude
        val qy = c.latitude - a.latitude
        val t = (qx * sy - qy * sx) / denom
        val u = (qx * ry - qy * rx) / denom
        if (!asLines && (t !in 0.0..1.0 || u !in 0.0..1.0)) return false
        out.set(a.latitude + t * ry, a.longitude + t * rx)
        return true
    }

    /**
     * Whether the segment a-b may reach into [bbox]: false only when the segment's lat/lon
     * rectangle misses the box (not across the date line).
     */
    fun lineIntersects(a: AltitudePoint, b: AltitudePoint, bbox: BBox84): Boolean {
        if (bbox.crossesDateline()) return true
        return maxOf(a.latitude, b.latitude) >= bbox.south && minOf(a.latitude, b.latitude) <= bbox.north &&
            maxOf(a.longitude, b.longitude) >= bbox.west && minOf(a.longitude, b.longitude) <= bbox.east
    }

    /**
     * The point [meters] on from points[0] toward points[1], [dist] being their distance, into
     * [out]; it stops at points[1]. Linear in lat/lon, for short steps.
     */
    fun moveAlong(points: List<AltitudePoint>, dist: Double, meters: Double, out: AGeoPoint): AGeoPoint {
        val a = points[0]
        val b = points[1]
        val f = if (dist > 0.0) (meters / dist).coerceIn(0.0, 1.0) else 1.0
        return out.set(a.latitude + f * (b.latitude - a.latitude), a.longitude + f * (b.longitude - a.longitude))
    }

    /**
     * The easting (x) of a geographic position in degrees: its longitude wrapped into
     * [-180, 180], e.g. 190 gives -170. Transforms take it as the longitude.
     */
    fun toEasting(lon: Double): Double = TrackDistance.normalizeLongitude(lon)

    /** The northing (y) of a geographic position in degrees: its latitude clamped into [-90, 90]. */
    fun toNorthing(lat: Double): Double = TrackDistance.normalizeLatitude(lat)

    object TrackDistance {

        /** Wraps into [-180, 180]: 190 gives -170. */
        fun normalizeLongitude(lon: Double) = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0

        /** Clamps into [-90, 90]. */
        fun normalizeLatitude(lat: Double) = lat.coerceIn(-90.0, 90.0)

        /** Whether the shorter way from a to b crosses the 180° meridian. */
        fun crossesDateLine(a: AltitudePoint, b: AltitudePoint) = abs(a.longitude - b.longitude) > 180.0

        /**
         * The highest zoom level (at most maxZL, and at most maxSrcZL, the highest level the tile
         * source has) at which the box fits a view of the given size in Web Mercator tiles.
         */
        fun calculateZoom(bbox: BBox84, dotsView_w: Int, dotsView_h: Int, tileSize: Int, maxZL: Int, maxSrcZL: Int): Int {
            val lonFraction = bbox.lonSpan / 360.0
            val latFraction = (mercatorY(bbox.south) - mercatorY(bbox.north)) / (2 * Math.PI)
            val zx = if (lonFraction > 0) log2(dotsView_w / (tileSize * lonFraction)) else maxZL.toDouble()
            val zy = if (latFraction > 0) log2(dotsView_h / (tileSize * latFraction)) else maxZL.toDouble()
            return floor(min(zx, zy)).toInt().coerceIn(0, min(maxZL, maxSrcZL))
        }

        private fun log2(d: Double) = ln(d) / ln(2.0)

        private fun mercatorY(lat: Double) = -ln(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2))
    }
}
