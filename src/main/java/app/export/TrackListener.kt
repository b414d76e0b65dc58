package app.export

import com.miberen.mapapp.model.WayPoint
import java.util.Date

/**
 * Receives what an importer reads: tracks with their segments and points, and waypoints.
 * A track's points come before its [addTrack] call.
 */
abstract class TrackListener {

    /** Number of points received so far. */
    var pointCount: Int = 0

    /** The name of the imported document. */
    abstract fun setName(name: String?)

    /**
     * Closes the track whose points came so far. In the app's [com.miberen.mapapp.model.TrackInfo]
     * the text shown as description is kept in `color` and the activity in `description`.
     */
    abstract fun addTrack(name: String?, description: String?, color: String?, active: Boolean, favorite: Boolean, saved: Boolean, marked: Boolean)

    abstract fun addPoint(lon: Double, lat: Double, elevationFlag: Boolean, elevation: Double, timestamp: Date?, speedFlag: Boolean, speed: Double, accuracyFlag: Boolean, accuracy: Double)

    /** Starts a new segment of the current track. */
    abstract fun startSegment(name: String?)

    abstract fun addWayPoint(waypoint: WayPoint)
}
