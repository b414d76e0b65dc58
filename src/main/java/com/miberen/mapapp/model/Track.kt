/*
 * Holds a recorded track as a list of segments of TrackPoints, together with optional TrackInfo
 * metadata, and computes bounding boxes lazily. Each segment caches its own bounds and marks them
 * dirty when a point is added or its point list is replaced. The track caches the union of the
 * segment bounds and marks it dirty when a segment is added. The segment bounds getter locks on
 * the segment's point list; the track bounds getter and removeEmptySegments lock on the segment
 * list.
 */
package com.miberen.mapapp.model

import com.miberen.mapapp.model.TrackPoint

/**
 * Data container of a track.
 */
class Track {

    class TrackSegment {
        var points: ArrayList<TrackPoint>? = ArrayList()
            set(points) {
                field = points
                boundsDirty = true
            }

        var name: String? = null

        private var cachedBounds: BBox84? = null
        private var boundsDirty = false

        fun addPoint(trackPoint: TrackPoint) {
            points?.add(trackPoint)
            boundsDirty = true
        }

        val bounds: BBox84?
            get() {
                val ptsC = points
                // Fewer than two points yields null, so empty and one-point segments add nothing
                // to the track bounds.
                if (ptsC == null || ptsC.size < 2)
                    return null

                // Locks on the list object itself, so a recomputation does not overlap other code
                // synchronizing on the same list. The cached value is returned after the lock is
                // released.
                synchronized(ptsC) {
                    if (cachedBounds == null || boundsDirty) {
                        cachedBounds = BBox84.fromGPoints(ptsC)
                        boundsDirty = false
                    }
                }
                return cachedBounds
            }

        companion object

    }

    /* Meta data of the track. */
    var info: TrackInfo? = null

    /** Container for the segments of the track. */
    val segments = ArrayList<TrackSegment>()

    private var cachedBounds: BBox84? = null
    private var boundsDirty: Boolean = false

    constructor()

    constructor(trackInfo: TrackInfo) {
        info = trackInfo
    }

    fun addSegment(trackSegment: TrackSegment) {
        segments.add(trackSegment)
        boundsDirty = true
    }

    fun removeEmptySegments() {
        synchronized(segments) {
            val size = segments.size
            val removeList = arrayListOf<TrackSegment>()
            for (idx in 0 until size) {
                val s = segments[idx]
                // The elvis operator binds tighter than <, so a null list counts as size 0 and is
                // removed. The removed segments are exactly those whose bounds are null, so the
                // track box stays the same.
                if (s.points?.size ?: 0 < 2) {
                    removeList += s
                }
            }
            for (s in removeList) {
                segments.remove(s)
            }
        }
    }

    /**
     * Counts the points of every segment, including segments too short to have bounds.
     */
    fun getPointCount(): Int {
        var result = 0
        for (s in segments) {
            result += s.points?.size ?: 0
        }
        return result
    }

    val segmentCount: Int
        get() = segments.size

    val hasSegments: Boolean
        get() = segments.isNotEmpty()

    val bounds: BBox84?
        get() {
            synchronized(segments) {
                val size = segments.size
                if (size == 0) {
                    return null
                }

                if (cachedBounds == null || boundsDirty) {
                    // Find the first valid BBox
                    var box: BBox84? = null
                    // Seeds the box from the first segment with non-null bounds. For example, with
                    // segments of 1, 5 and 3 points, the box starts at index 1 and then takes in
                    // index 2.
                    var startIndex = -1
                    for (idx in 0 until size) {
                        val bbox = segments[idx].bounds
                        if (bbox != null) {
                            startIndex = idx
                            // Builds a new box from the segment's points instead of using the
                            // segment's cached bounds object.
                            box = BBox84.fromGPoints(segments[idx].points!!)
                            break
                        }
                    }

                    // Union the rest
                    if (startIndex != -1) {
                        for (idx in startIndex + 1 until size) {
                            val bbox = segments[idx].bounds
                            if (bbox != null) {
                                box!!.union(bbox)
                            }
                        }
                    }

                    cachedBounds = box
                    boundsDirty = false
                }
            }

            return cachedBounds
        }
}
