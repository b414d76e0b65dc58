/*
 * Checks insert, read, update and delete on the waypoint, track and route stores. It also checks
 * which change and delete calls each store makes to a registered CacheActionListener. Each test
 * takes the singleton from getInstance, registers a Recorder where calls matter, and compares its
 * whole list of calls at the end. The After method clears the singletons, so each test starts with
 * empty stores.
 */
package app.routes

import android.location.Location
import app.model.RouteInfo
import com.miberen.mapapp.CacheActionListener
import com.miberen.mapapp.CacheActionListener.CacheActionType
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.mapapp.model.WayPoint
import data.WayPointManager
import geo.Route
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Records the listener calls as "changed:TYPE:ids" / "deleted:TYPE:ids". */
    private class Recorder : CacheActionListener {
        // Calls are kept in arrival order, and the tests compare the whole list, so a missing,
        // extra or reordered call fails.
        val calls = ArrayList<String>()
        override fun onItemsChanged(type: CacheActionType, ids: LongArray) { calls += "changed:$type:${ids.toList()}" }
        override fun onItemsDeleted(type: CacheActionType, ids: LongArray) { calls += "deleted:$type:${ids.toList()}" }
    }

    @After
    fun clear() {
        WayPointManager.clearInstance()
        TrackManager.clearInstance()
        RouteRepository.clearInstance()
    }

    @Test
    fun waypointInsertReadUpdateDelete() {
        val store = WayPointManager.getInstance(app)
        val l = Recorder().also { store.addListener(it) }
        val wp = WayPoint("Hut", 46.5, 7.9, 1700000000000L).apply { note = "open"; setAltitude(2100f); visited = true }
        val id = store.insertWayPoint(wp, true)

        val read = store.getWayPoint(id)!!
        assertEquals(listOf("Hut", "open", 2100f, true), listOf(read.name, read.note, read.altitude, read.visited))
        read.name = "Old hut"
        store.updateWayPoint(read)
        assertEquals("Old hut", store.getWayPoint(id)!!.name)
        store.deleteWayPoint(id)
        assertNull(store.getWayPoint(id))
        // The insert and the update each report one change and the delete one deletion, all for
        // the same single id.
        assertEquals(listOf("changed:WAYPOINT:[$id]", "changed:WAYPOINT:[$id]", "deleted:WAYPOINT:[$id]"), l.calls)
    }

    @Test
    fun trackRecordedSavedReadUpdatedDeleted() {
        val tm = TrackManager.getInstance(app)
        val l = Recorder().also { tm.addListener(it) }
        tm.addTrackPoint(fix(46.0, 7.0, 0), 1f, 0f, null)
        tm.addTrackPoint(fix(46.001, 7.0, 1), 1f, 0f, null)
        // After the pause, the next point starts a new segment, which gives the 2 and 1 points
        // asserted below.
        tm.pauseRecording()
        tm.addTrackPoint(fix(46.002, 7.0, 2), 1f, 0f, null)
        val id = tm.saveTrack("Walk", "Along the lake")!!

        val track = tm.getTrack(id)!!
        assertEquals(listOf(2, 1), track.segments.map { it.points!!.size })
        // The notes passed to saveTrack come back as the info's color.
        assertEquals("Along the lake", track.info!!.color)
        // The gap over the pause is not part of the length.
        assertEquals(111.0, track.info!!.length, 2.0)
        track.info!!.name = "Lake walk"
        tm.updateTrack(track.info!!)
        assertEquals("Lake walk", tm.getTrackInfo(id)!!.name)
        tm.deleteTracks(longArrayOf(id))
        assertNull(tm.getTrack(id))
        // The save and the rename each report a change, and the delete a deletion.
        assertEquals(listOf("changed:TRACK:[$id]", "changed:TRACK:[$id]", "deleted:TRACK:[$id]"), l.calls)
    }

    @Test
    fun routeInsertReadUpdateDelete() {
        val repo = RouteRepository.getInstance(app)
        val l = Recorder().also { repo.addListener(it) }
        val start = AGeoPoint(46.0, 7.0).apply { putData("label", "Start") }
        val id = repo.insertRoute(RouteInfo(-1, "Tour"), listOf(start, AGeoPoint(46.01, 7.01), AGeoPoint(46.02, 7.0)))

        // Only the first point carries a label; it is not carried on to the next ones.
        assertEquals(listOf("Start", null, null), repo.getRoutePoints(id)!!.map { it.getData("label") })
        val info = repo.getRouteInfo(id)!!
        info.name = "Evening tour"
        // updateNameAndDesc reports success with true.
        assertTrue(repo.updateNameAndDesc(info))
        assertEquals("Evening tour", repo.getRouteInfo(id)!!.name)
        repo.deleteRoutes(longArrayOf(id))
        assertNull(repo.getRouteInfo(id))
        // Only the insert reaches the listener: neither the rename nor the delete adds a call.
        assertEquals(listOf("changed:ROUTE:[$id]"), l.calls)
    }

    @Test
    fun updatedRoutePointsKeepTheirHeights() {
        val repo = RouteRepository.getInstance(app)
        val id = repo.insertRoute(RouteInfo(-1, "Tour"), listOf(AGeoPoint(46.0, 7.0), AGeoPoint(46.01, 7.01)))
        // The stored points had no heights; the new list, at 500 and 650 m, replaces them.
        repo.updateRoutePoints(repo.getRouteInfo(id)!!, listOf(AGeoPoint(46.0, 7.0, 500f), AGeoPoint(46.02, 7.0, 650f)))
        assertEquals(listOf(500f, 650f), repo.getRoutePoints(id)!!.map { it.altitude })
    }

    @Test
    fun savedRouteKeepsInstructionExitAndAngle() {
        val repo = RouteRepository.getInstance(app)
        val ri = RouteInstruction().apply { text = "Take the 2nd exit"; turnType = RouteInstruction.TurnType.UseRoundabout; exitNumber = 2; angle = 95.0 }
        // A roundabout instruction with exit 2 and a 95 degree angle, saved as part of a Route
        // whose third argument is null.
        val id = repo.saveRoute(Route(RouteInfo(-1, "R"), listOf(AGeoPoint(46.0, 7.0), AGeoPoint(46.1, 7.1)), null, listOf(ri)))

        val read = repo.getRouteInstructions(id)!!.single()
        assertEquals(listOf(2, 95.0), listOf(read.exitNumber, read.angle))
        // The saved route has no contour.
        assertFalse(repo.getRouteInfo(id)!!.hasContour)
    }

    /**
     * A fix s seconds after the base time and 500 + s metres high, so successive calls differ in
     * time and height.
     */
    private fun fix(lat: Double, lon: Double, s: Int) = Location("gps").apply {
        latitude = lat; longitude = lon; altitude = 500.0 + s; time = 1700000000000L + s * 1000L
    }
}
