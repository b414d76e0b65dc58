/*
 * Unit tests of model classes: BBox84 parsing, containment across the date line, union and
 * hashing; track point counts, bounds and TrackStats totals; and a WayPoint round trip through a
 * Parcel. The boxes use north, east, south, west order, as the centre and union numbers show.
 * TrackStats results are read through fields whose meaning the inline comments give.
 */
package com.miberen.mapapp.model

import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {

    @Test
    fun bboxParsesContainsAndUnites() {
        // The centre is the mean of the edges: (47.9 + 45.7) / 2 = 46.8 and (10.7 + 5.7) / 2 =
        // 8.2.
        val box = BBox84.parse("47.9;10.7;45.7;5.7")
        assertEquals("47.9;10.7;45.7;5.7", box.toDelimitedString())
        assertTrue(box.contains(46.95, 7.44))
        assertFalse(box.contains(48.0, 7.44))
        val center = box.getCenter()
        assertEquals(46.8, center.latitude, 1e-9)
        assertEquals(8.2, center.longitude, 1e-9)

        // a box over the date line holds points on both sides of it
        val pacific = BBox84(10.0, -170.0, -10.0, 170.0)
        // The east edge -170 lies west of the west edge 170, so the box spans longitudes 170 to
        // 180 and -180 to -170, but not 0.
        assertTrue(pacific.crossesDateline())
        assertTrue(pacific.contains(0.0, 175.0))
        assertTrue(pacific.contains(0.0, -175.0))
        assertFalse(pacific.contains(0.0, 0.0))

        // The union takes the larger of the first two values and the smaller of the last two:
        // north 48.0, east 11.0, south 45.7, west 5.7.
        assertEquals(BBox84(48.0, 11.0, 45.7, 5.7), BBox84(box).union(BBox84(48.0, 11.0, 47.0, 10.0)))
        assertEquals(box.hashCode(), BBox84(box).hashCode())
        // Three fields instead of four must be rejected with IllegalArgumentException.
        assertTrue(runCatching { BBox84.parse("47.9;10.7;45.7") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun trackStatsSumDistanceTimeAndAltitude() {
        val track = Track()
        val segment = Track.TrackSegment()
        // three points 0.01° of latitude (about 1.11 km) apart, 10 minutes each
        for (i in 0..2) {
            // The second argument is latitude, as the north bound of 46.02 shows.
            segment.addPoint(TrackPoint(7.0, 46.0 + i * 0.01).apply {
                altitude = 500f + i * 100
                time = 1_000_000L + i * 600_000L
                speed = 2f
            })
        }
        track.addSegment(segment)
        // An empty segment adds no points, so the count stays 3, and removeEmptySegments later
        // drops it.
        track.addSegment(Track.TrackSegment())
        assertEquals(3, track.getPointCount())
        assertEquals(46.02, track.bounds!!.north, 1e-9)

        val stats = TrackStats(track, 0, RouteBase.RouteOptions(true, true, true, true))
        // Two legs of 0.01° latitude, about 1112 m each, give about 2224 m within 5 m; the times
        // span 1,200,000 ms, so the average is about 1.85 m/s, and the altitudes run 500, 600,
        // 700.
        assertEquals(2224.0, stats.totalDistance, 5.0)
        assertEquals(700.0, stats.minLat, 1e-9) // max altitude
        assertEquals(1_200_000L, stats.startTime) // duration
        assertEquals(2224.0 / 1200.0, stats.maxLat, 0.01) // average speed
        assertEquals(3, stats.waypoints.size) // altitude series
        assertEquals(700f, stats.waypoints.last().y)

        track.removeEmptySegments()
        assertEquals(1, track.segmentCount)
    }

    @Test
    fun trackBoundsLeaveTheFirstSegmentsBoundsAlone() {
        val track = Track()
        for (lat in listOf(46.0, 47.0)) {
            track.addSegment(Track.TrackSegment().apply { addPoint(TrackPoint(7.0, lat)); addPoint(TrackPoint(7.1, lat + 0.1)) })
        }
        // The track bounds cover both segments (north 47.1), while the first segment's own box
        // stays at 46.1, so merging must not widen it in place.
        assertEquals(47.1, track.bounds!!.north, 1e-9)
        assertEquals(46.1, track.segments[0].bounds!!.north, 1e-9)
    }

    @Test
    fun wayPointSurvivesParcel() {
        val wp = WayPoint(7L, "Summit", 46.5, 8.0, 3000.0, true, 1_700_000_000_000L, 12).apply {
            note = "cold"
            putData("label", "S1")
        }
        val parcel = Parcel.obtain()
        wp.writeToParcel(parcel, 0)
        // The read position is reset to 0 before the creator reads, or reading would start at the
        // end of the written data.
        parcel.setDataPosition(0)
        val copy = WayPoint.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(wp, copy)
        assertEquals("Summit", copy.name)
        assertEquals("cold", copy.note)
        // The altitude passed as 3000.0 comes back as a Float.
        assertEquals(3000f, copy.altitude)
        assertEquals("S1", copy.getData("label"))
        assertNull(copy.getData("missing"))
    }
}
