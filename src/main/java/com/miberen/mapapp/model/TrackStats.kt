package com.miberen.mapapp.model

import android.graphics.PointF
import com.miberen.mapapp.model.TrackPoint
import kotlin.math.max

/**
 * Collects the stats from the segments of a track.
 *
 * @param track: The track to generate the stats and chart data for.
 * @param segmentIdx: The index of a segment of to get the stats or -1 for all segments.
 */
class TrackStats(track: Track, segmentIdx: Int, config: RouteBase.RouteOptions) : RouteBase() {

    val segments = ArrayList<TrackSegmentStats>()

    /**
     * Only set when we have more than one segment.
     */
    private val trackPoints = ArrayList<TrackPoint>()
    private val points3 = ArrayList<Double>()
    private val steps2 = ArrayList<PointF>()
    private val waypoints2 = ArrayList<PointF>()

    val points2: ArrayList<TrackPoint>?
        get() = if (segments.size == 1) {
            segments.first().points3
        } else {
            trackPoints
        }

    override val points: ArrayList<Double>
        get() = if (segments.size == 1) {
            segments.first().points
        } else {
            points3
        }

    override val steps: ArrayList<PointF>
        get() = if (segments.size == 1) {
            segments.first().steps
        } else {
            steps2
        }

    override val waypoints: ArrayList<PointF>
        get() = if (segments.size == 1) {
            segments.first().waypoints
        } else {
            waypoints2
        }

    init {
        // -1 selects every segment; any other value must be a valid index into track.segments, or
        // the lookup throws.
        val limitedToSegments = if (segmentIdx == -1) {
            track.segments
        } else {
            listOf(track.segments[segmentIdx])
        }
        // The combined lists are filled only when there are several segments. With exactly one,
        // the getters return that segment's own lists.
        val needsCollect = limitedToSegments.size > 1
        limitedToSegments.forEachIndexed { index, s ->
            val stats = TrackSegmentStats(s.points, totalDistance, config)
            pointCount += s.points?.count() ?: 0
            totalDistance += stats.totalDistance
            minLat = max(minLat, stats.minLat)
            startTime += stats.startTime //reused to accumulate duration across segments
            if (index == 0) {
                // Only the first segment's endTime is kept, which holds the time of its first
                // point.
                endTime = stats.endTime
            }
            duration = max(duration, stats.duration)
            // Average speed over the summed durations. For example, a distance of 12000 over
            // 3,600,000 ms gives 3.33 per second.
            maxLat = if (startTime > 0) (totalDistance / (startTime / 1000.0)) else 0.0

            segments.add(stats)

            if (needsCollect) {
                s.points?.run { trackPoints.addAll(this) }
                if (config.isAvoidFerries) {
                    steps2.addAll(stats.steps)
                }
                if (config.isAvoidTolls) {
                    waypoints2.addAll(stats.waypoints)
                }
                if (config.isOptimize) {
                    points3.addAll(stats.points)
                }
            }
        }
    }

    constructor(track: Track, config: RouteBase.RouteOptions = RouteBase.RouteOptions()) : this(track, -1, config)
}
