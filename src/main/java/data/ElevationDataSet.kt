package data

import android.content.Context
import app.coords.GeoCalculator
import com.miberen.mapapp.R
import geo.AltitudePoint

/**
 * Elevations along a path: the altitude of each point over its distance from the start, and the
 * figures of the profile (lowest, highest, total climb and descent), and where the elevations
 * come from ([getSource]).
 */
class ElevationDataSet {

    /** Hears when a view has computed its drawing of a data set. */
    interface Callback {
        fun onComputed(elevationDataSet: ElevationDataSet)

        fun onFailed()
    }

    /** Distance (m) of each point from the start of the path. */
    var distances = DoubleArray(0)
        private set

    /** Altitude (m) of each point. */
    var elevations = DoubleArray(0)
        private set

    private var source = 0

    /**
     * Where the elevations come from: [SOURCE_ELEVATION_SERVICE], or else the altitudes of the
     * points themselves (the elevation code of a stored route).
     */
    fun getSource(): Int = source

    fun setSource(source: Int) {
        this.source = source
    }

    /** The name of [getSource] to show. */
    fun getSourceLabel(ctx: Context): String =
        ctx.getString(if (source == SOURCE_ELEVATION_SERVICE) R.string.elevation_source_service else R.string.elevation_source_points)

    /** Takes the points of [points] that have an altitude; returns this data set. */
    fun fromPoints(points: List<AltitudePoint>): ElevationDataSet {
        val calc = GeoCalculator()
        val d = ArrayList<Double>()
        val e = ArrayList<Double>()
        var dist = 0.0
        for (i in points.indices) {
            if (i > 0) dist += calc.distance(points[i - 1], points[i])
            if (points[i].hasAltitude) {
                d.add(dist)
                e.add(points[i].altitude.toDouble())
            }
        }
        distances = d.toDoubleArray()
        elevations = e.toDoubleArray()
        return this
    }

    /** Whether there are two elevations or more, so a profile can be drawn. */
    fun hasData(): Boolean = elevations.size >= 2

    /** Length (m) of the profile. */
    fun getTotalDistance(): Double = distances.lastOrNull() ?: 0.0

    fun getMinElevation(): Double = elevations.minOrNull() ?: 0.0

    fun getMaxElevation(): Double = elevations.maxOrNull() ?: 0.0

    /** Sum of all climbs (m). */
    fun getElevationGain(): Double = (1 until elevations.size).sumOf { maxOf(0.0, elevations[it] - elevations[it - 1]) }

    /** Sum of all descents (m), as a positive number. */
    fun getElevationLoss(): Double = (1 until elevations.size).sumOf { maxOf(0.0, elevations[it - 1] - elevations[it]) }

    /** The elevation (m) at the given distance (m) from the start of the path, interpolated. */
    fun getElevationAt(distance: Double): Double {
        if (elevations.isEmpty()) return 0.0
        if (distance <= distances[0]) return elevations.first()
        for (i in 1 until distances.size) {
            if (distance <= distances[i]) {
                val span = distances[i] - distances[i - 1]
                val f = if (span > 0) (distance - distances[i - 1]) / span else 0.0
                return elevations[i - 1] + f * (elevations[i] - elevations[i - 1])
            }
        }
        return elevations.last()
    }

    companion object {
        /** The elevations come from the elevation service. */
        const val SOURCE_ELEVATION_SERVICE = 2
    }
}
