package app.coords

import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.TrackPoint

/**
 * Reads the points out of a [Track].
 */
object TrackExtractor {

    /**
     * The points of all segments of [track] in one list, segment after segment; null when the
     * track has no point.
     */
    fun extractPoints(track: Track): List<TrackPoint>? {
        val points = ArrayList<TrackPoint>()
        synchronized(track.segments) {
            for (segment in track.segments) {
                segment.points?.let { points.addAll(it) }
            }
        }
        return points.ifEmpty { null }
    }

    /** The number of [points] that hold a valid position ([TrackPoint.isValid]). */
    fun countPoints(points: List<TrackPoint>): Long = points.count { it.isValid }.toLong()
}
