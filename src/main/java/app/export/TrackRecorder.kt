/*
 * Collects tracks, segments, points and waypoints from a stream of listener callbacks. Points go
 * into the current segment of the current track. addTrack then attaches the metadata, stores that
 * track and starts a fresh one, so a track's points arrive before its addTrack call. startSegment
 * opens a new segment, and addPoint opens one when none is open. When computeSpeed is set, each
 * point with a timestamp gets a speed worked out from the distance and time since the previous
 * such point. getTracks drops empty segments once, the first time it is called with stored tracks.
 */
package app.export

import app.coords.DistanceFormatter
import app.coords.GeoCalculator
import app.coords.LogUtil
import app.coords.TrackExtractor
import app.coords.UnitFormatter
import com.miberen.mapapp.model.Track
import com.miberen.mapapp.model.TrackInfo
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.model.TrackPoint
import java.util.Date

class TrackRecorder(private val computeSpeed: Boolean = false) : TrackListener() {
    private val tracks = ArrayList<Track>()
    private var currentTrack: Track? = Track()
    private var currentSegment: Track.TrackSegment? = null
    private var lastPoint: TrackPoint? = null
    private val speedUnits = DistanceFormatter()
    private val calculator by lazy { GeoCalculator() }

    private var segmentCount = 0

    private var name: String? = null

    private val wayPoints = ArrayList<WayPoint>()

    private var loaded: Boolean = false

    override fun setName(name: String?) {
        this.name = name
    }

    override fun addTrack(name: String?, description: String?, color: String?, active: Boolean, favorite: Boolean, saved: Boolean, marked: Boolean) {
        val info = TrackInfo(name ?: "", description, color)
        info.isActive = active
        info.isFavorite = favorite
        info.isSaved = saved
        info.isMarked = marked
        info.isLocked = computeSpeed && active

        // A point count is stored only when the track is active, has exactly one segment with more
        // than one point, and both its first and last points are valid.
        currentTrack?.let {
            if (active && it.segmentCount == 1) {
                val seg = it.segments[0]
                val pts = seg.points
                if (pts != null && pts.size > 1) {
                    val firstPoint = pts.first()
                    val lastPoint = pts.last()

                    if (lastPoint.isValid && firstPoint.isValid) {
                        info.pointCount = TrackExtractor.countPoints(pts)
                    }
                }
            }
        }

        currentTrack?.info = info
        // The finished track is stored, and the fields are reset so the next points go into a new
        // Track and a new segment.
        tracks.add(currentTrack!!)

        currentTrack = Track()
        currentSegment = null
    }

    override fun addPoint(lon: Double, lat: Double, elevationFlag: Boolean, elevation: Double, timestamp: Date?, speedFlag: Boolean, speed: Double, accuracyFlag: Boolean, accuracy: Double) {
        val point = TrackPoint(lon, lat)

        if (elevationFlag) {
            point.altitude = elevation.toFloat()
        }

        // When no segment is open, for example at the start or just after addTrack, one is created
        // and added to the current track.
        if (currentSegment == null) {
            currentSegment = Track.TrackSegment()
            currentTrack?.addSegment(currentSegment!!)
            segmentCount++
        }

        if (timestamp != null) {
            point.time = timestamp.time
            if (computeSpeed) {
                lastPoint?.let { lp ->
                    if (lp.isValid) {
                        // Speed is distance divided by elapsed seconds: 50 units over 10000 ms
                        // gives 50 / 10.0 = 5.0.
                        val dt = timestamp.time - (lastPoint!!.time)
                        val dist = calculator.distance(lp, point)
                        val s = dist / (dt / 1000.0)
                        LogUtil.log("Speed: " + UnitFormatter.formatSpeed(s, speedUnits))
                        point.speed = s.toFloat()
                    }
                }

                lastPoint = point
            }
        }

        // A speed that comes with the point replaces any computed value, because this assignment
        // runs after the calculation.
        if (speedFlag) {
            point.speed = speed.toFloat()
        }

        if (accuracyFlag) {
            point.accuracy = accuracy.toFloat()
        }

        currentSegment?.addPoint(point)

        pointCount++

    }

    override fun startSegment(name: String?) {
        if (name != null) {
            // The name goes to the segment that is still open, which is the one being closed,
            // before the new segment replaces it.
            currentSegment?.name = name
        }

        val segm = Track.TrackSegment()
        currentTrack?.addSegment(segm)
        currentSegment = segm

        segmentCount++
    }

    override fun addWayPoint(waypoint: WayPoint) {
        waypoint.zoomLevel = 12
        wayPoints.add(waypoint)
    }

    fun getTrackCount(): Int {
        // A single track with no segments counts as zero, which covers the empty Track kept in the
        // list when nothing was recorded.
        return if (tracks.size == 1 && !tracks[0].hasSegments) {
            0
        } else {
            tracks.size
        }
    }

    @Synchronized
    fun getTracks() : List<Track> {
        // The loaded flag limits the empty-segment pass to the first call that finds stored
        // tracks. @Synchronized keeps two callers from running that pass at the same time.
        if (!tracks.isEmpty() && !loaded) {
            for (t in tracks) {
                t.removeEmptySegments()
            }

            loaded = true
        }

        return tracks
    }

    fun getWaypoints() : ArrayList<WayPoint> {
        return wayPoints
    }
}
