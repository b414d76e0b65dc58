/*
 * Solves Vincenty's direct and inverse geodesic problems on the ellipsoid given by A, F and B.
 * destinationPoint turns the start into a reduced latitude and refines the arc length sigma until
 * it settles. It then writes the end point into a LatLonPoint supplied by the caller. inverse
 * refines the longitude difference lambda on the auxiliary sphere instead. If lambda runs past pi
 * or the loop exceeds 1000 rounds, inverse uses a haversine on the mean-radius sphere. Both share
 * deltaSigma, and GeodesicCalc keeps no state between calls.
 */
package app.coords

import geo.AltitudePoint
import geo.LatLonPoint
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Geodesics on the WGS84 ellipsoid (Vincenty's formulae): distances in metres, bearings in
 * degrees clockwise from north in [0, 360).
 */
object Geodesy {

    private const val A = 6378137.0
    private const val F = 1 / 298.257223563
    /**
     * The polar semi-axis, A times (1 - F), about 6356752.3 m.
     */
    private const val B = A * (1 - F)
    private const val MEAN_RADIUS = 6371008.8

    /**
     * The geodesic between two points: its length and the bearings at its start and at its end.
     */
    class Geodesic(val distance: Double, val startBearing: Double, val endBearing: Double)

    /**
     * Direct problem (where a start, distance and bearing lead) and inverse problem (distance and
     * bearings between two points).
     */
    class GeodesicCalc {

        /**
         * The point [distance] metres from [start] along the initial [bearing] (degrees), stored
         * in [result].
         */
        fun destinationPoint(start: AltitudePoint, distance: Double, bearing: Double, result: LatLonPoint): LatLonPoint =
            destinationPoint(start.latitude, start.longitude, distance, bearing, result)

        /**
         * The point [distance] metres from ([lat], [lon]) along the initial [bearing] (degrees),
         * stored in [result].
         */
        fun destinationPoint(lat: Double, lon: Double, distance: Double, bearing: Double, result: LatLonPoint): LatLonPoint {
            val alpha1 = Math.toRadians(bearing)
            val sinAlpha1 = sin(alpha1)
            val cosAlpha1 = cos(alpha1)
            // The reduced latitude is taken through its tangent, scaled by (1 - F). Its cosine and
            // sine then follow as 1/sqrt(1+tan²) and tan·cos, with no inverse trig call.
            val tanU1 = (1 - F) * tan(Math.toRadians(lat))
            val cosU1 = 1 / sqrt(1 + tanU1 * tanU1)
            val sinU1 = tanU1 * cosU1
            // The angular distance on the auxiliary sphere from the equator to the start, measured
            // along the geodesic.
            val sigma1 = atan2(tanU1, cosAlpha1)
            val sinAlpha = cosU1 * sinAlpha1
            val cosSqAlpha = 1 - sinAlpha * sinAlpha
            // uSq depends only on the geodesic's azimuth at the equator. It sets the series
            // coefficients bigA and bigB, which both loops use in the same way.
            val uSq = cosSqAlpha * (A * A - B * B) / (B * B)
            val bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))
            val bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))

            // The first guess is the arc of a sphere of radius B·bigA. Each round adds deltaSigma
            // at the current sigma. The loop stops when sigma changes by at most 1e-12 rad, or
            // after 100 rounds with the last value kept. Example: distance 0 gives sigma 0 and
            // deltaSigma 0, so it stops after one round and returns the start.
            var sigma = distance / (B * bigA)
            var sinSigma: Double
            var cosSigma: Double
            var cos2SigmaM: Double
            var iterations = 0
            do {
                cos2SigmaM = cos(2 * sigma1 + sigma)
                sinSigma = sin(sigma)
                cosSigma = cos(sigma)
                val deltaSigma = deltaSigma(bigB, sinSigma, cosSigma, cos2SigmaM)
                val previous = sigma
                sigma = distance / (B * bigA) + deltaSigma
            } while (abs(sigma - previous) > 1e-12 && ++iterations < 100)

            val x = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1
            val lat2 = atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1, (1 - F) * sqrt(sinAlpha * sinAlpha + x * x))
            val lambda = atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1)
            // c carries the longitude difference lambda on the auxiliary sphere over to the
            // ellipsoid's l.
            val c = F / 16 * cosSqAlpha * (4 + F * (4 - 3 * cosSqAlpha))
            val l = lambda - (1 - c) * F * sinAlpha *
                (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)))
            // The same result object is filled and returned, so callers can reuse one instance.
            result.set(Math.toDegrees(lat2), CoordFormat.TrackDistance.normalizeLongitude(lon + Math.toDegrees(l)))
            return result
        }

        /**
         * Distance and bearings from [from] to [to]. Nearly antipodal points, where Vincenty's
         * iteration does not converge, fall back to the sphere.
         */
        fun inverse(from: AltitudePoint, to: AltitudePoint): Geodesic {
            val l = Math.toRadians(CoordFormat.TrackDistance.normalizeLongitude(to.longitude - from.longitude))
            val tanU1 = (1 - F) * tan(Math.toRadians(from.latitude))
            val cosU1 = 1 / sqrt(1 + tanU1 * tanU1)
            val sinU1 = tanU1 * cosU1
            val tanU2 = (1 - F) * tan(Math.toRadians(to.latitude))
            val cosU2 = 1 / sqrt(1 + tanU2 * tanU2)
            val sinU2 = tanU2 * cosU2

            var lambda = l
            var sinLambda: Double
            var cosLambda: Double
            // These start values only make the variables definitely assigned. The loop body runs
            // at least once and either returns or overwrites them.
            var sinSigma = 0.0
            var cosSigma = 1.0
            var sigma = 0.0
            var cosSqAlpha = 1.0
            var cos2SigmaM = 0.0
            var iterations = 0
            do {
                sinLambda = sin(lambda)
                cosLambda = cos(lambda)
                val t = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda
                // sinSqSigma is sin² of the angular distance. Below 1e-24 the points lie about
                // 1e-12 rad, a few micrometres, apart.
                val sinSqSigma = cosU2 * sinLambda * cosU2 * sinLambda + t * t
                // Coincident points: zero distance, bearings 0.
                if (sinSqSigma < 1e-24) return Geodesic(0.0, 0.0, 0.0)
                sinSigma = sqrt(sinSqSigma)
                cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda
                sigma = atan2(sinSigma, cosSigma)
                val sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma
                cosSqAlpha = 1 - sinAlpha * sinAlpha
                // cosSqAlpha is 0 on equatorial geodesics, where this quotient would divide by
                // zero, so 0 is used.
                cos2SigmaM = if (cosSqAlpha != 0.0) cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha else 0.0
                val c = F / 16 * cosSqAlpha * (4 + F * (4 - 3 * cosSqAlpha))
                val previous = lambda
                lambda = l + (1 - c) * F * sinAlpha *
                    (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)))
                // A lambda beyond pi means the iteration is diverging, as happens near antipodal
                // points. Then the whole answer, distance included, comes from the mean-radius
                // sphere instead.
                if (abs(lambda) > Math.PI + 1e-9 || ++iterations >= 1000) return sphericalInverse(from, to)
            } while (abs(lambda - previous) > 1e-12)

            val uSq = cosSqAlpha * (A * A - B * B) / (B * B)
            val bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))
            val bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))
            val distance = B * bigA * (sigma - deltaSigma(bigB, sinSigma, cosSigma, cos2SigmaM))
            val alpha1 = atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
            // alpha2 is the forward bearing at the end point, not the bearing back to the start.
            val alpha2 = atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda)
            return Geodesic(distance, normalizeBearing(Math.toDegrees(alpha1)), normalizeBearing(Math.toDegrees(alpha2)))
        }

        private fun deltaSigma(bigB: Double, sinSigma: Double, cosSigma: Double, cos2SigmaM: Double) =
            bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) -
                bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)))

        /** Great-circle distance and bearings on the mean-radius sphere. */
        private fun sphericalInverse(from: AltitudePoint, to: AltitudePoint): Geodesic {
            val phi1 = Math.toRadians(from.latitude)
            val phi2 = Math.toRadians(to.latitude)
            // dLambda needs no wrapping, because it only enters sines and cosines, which give the
            // same result for a difference off by 360°.
            val dLambda = Math.toRadians(to.longitude - from.longitude)
            val dPhi = phi2 - phi1
            val h = sin(dPhi / 2) * sin(dPhi / 2) + cos(phi1) * cos(phi2) * sin(dLambda / 2) * sin(dLambda / 2)
            // This atan2 form of the haversine stays accurate when h nears 1, that is, for nearly
            // antipodal points.
            val distance = 2 * MEAN_RADIUS * atan2(sqrt(h), sqrt(1 - h))
            val start = atan2(sin(dLambda) * cos(phi2), cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLambda))
            // The end bearing is the reverse of the bearing from the end back to the start.
            val back = atan2(-sin(dLambda) * cos(phi1), cos(phi2) * sin(phi1) - sin(phi2) * cos(phi1) * cos(dLambda))
            // Adding 180 reverses the back bearing. For example, a back bearing of 270 gives 450,
            // which normalizeBearing turns into 90.
            return Geodesic(distance, normalizeBearing(Math.toDegrees(start)), normalizeBearing(Math.toDegrees(back) + 180))
        }

        /**
         * Kotlin's % keeps the dividend's sign, so adding 360 before the second % maps negative
         * angles into range. For example, -90 gives -90, then 270, then 270.
         */
        private fun normalizeBearing(deg: Double) = (deg % 360.0 + 360.0) % 360.0
    }
}
