/*
 * Turns a search term of two whole numbers into points reached from the device location, reading
 * the pair as bearing then distance and also as distance then bearing. search matches the term,
 * asks the geodesic calculator for each destination and labels each hit with formatCoordinates.
 * The calculator writes into the shared point field, so each destination is read from it before
 * the next call. Without a location, or when the term does not match, the list is empty.
 */
package search

import android.content.Context
import android.location.Location
import app.coords.Geodesy
import app.coords.DistanceFormatter
import app.coords.LogUtil
import app.coords.UnitFormatter
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.search.SearchResult
import java.util.regex.Pattern
import com.miberen.mapapp.StringIds

/**
 * Parse a coordinate in bearing and distance to the current location
 * and format the coordinate.
 * Both orders of the two numbers are tried.
 */
class BearingDistanceSearchProvider : SearchProvider {

    /**
     * Whole term must be two unsigned integers separated by one or more spaces, for example "45
     * 1000"; signs and decimals do not match.
     */
    private val pattern = Pattern.compile("([0-9]+) +([0-9]+)")
    /**
     * Output buffer reused for every destination computed by this instance.
     */
    private val point = AGeoPoint()
    private val formatter = DistanceFormatter()
    private val converter = Geodesy.GeodesicCalc()

    override val isEnabled: Boolean
        get() = true

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BBox84,
        location: Location?
    ): List<SearchResult> {
        val res = ArrayList<SearchResult>()

        // A relative position needs a start point, so no location means no results.
        if (location != null) {
            val m = pattern.matcher(searchTerm)

            if (m.matches() && m.groupCount() >= 2) {
                try {
                    // The first number is read as the bearing for the first result.
                    val angle = m.group(1).toDouble()
                    val dist = m.group(2).toDouble()

                    val label = ctx.getString(StringIds.bearingDistanceLabel)

                    val currentLat = location.latitude
                    val currentLon = location.longitude

                    // Example "45 1000": 45 is a valid bearing, so this adds the point 1000 away
                    // in direction 45.
                    if (isValidBearing(angle)) {
                        converter.destinationPoint(currentLat, currentLon, dist, angle, point)
                        val lat = point.latitude
                        val lon = point.longitude
                        val sr = SearchResult("CARTOVIA", label, lat, lon, formatCoordinates(ctx, angle, dist))
                        sr.photonCategory = "Coordinate"
                        res.add(sr)
                    }
                    // The swapped reading: for "45 1000" the value 1000 fails the range check and
                    // is skipped, while for "300 90" both readings pass and two results are
                    // returned.
                    if (isValidBearing(dist)) {
                        converter.destinationPoint(currentLat, currentLon, angle, dist, point)
                        val lat = point.latitude
                        val lon = point.longitude
                        val sr = SearchResult("CARTOVIA", label, lat, lon, formatCoordinates(ctx, dist, angle))
                        sr.photonCategory = "Coordinate"
                        res.add(sr)
                    }
                } catch (e: Exception) {
                    LogUtil.logExceptionTagged(e)
                }
            }
        }

        return res
    }

    /**
     * Builds "distance / compass direction (bearing)", with both numbers passed through the shared
     * formatter.
     */
    private fun formatCoordinates(ctx: Context, angle: Double, distance: Double): String {
        val a = angle.toFloat()
        return StringBuilder()
                .append(UnitFormatter.formatDistanceDefault(distance, formatter).format(ctx))
                .append(" / ").append(UnitFormatter.compassDirection(a))
                .append(" (").append(UnitFormatter.formatBearing(a, formatter).format(ctx)).append(")")
                .toString()
    }

    /**
     * Accepts -360 to 360 inclusive, so a full turn still counts.
     */
    private fun isValidBearing(d: Double): Boolean {
        return d >= -360 && d <= 360
    }
}
