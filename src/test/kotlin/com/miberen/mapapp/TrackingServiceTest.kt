/*
 * Exercises TrackingService directly through its binder: recording, pausing from the notification,
 * restarting, goto a waypoint, following a stored route and navigating by instructions. Each test
 * calls startService, which creates and starts the service, binds it in-process and registers
 * Events. Its queues collect state changes, fixes, saved ids, route points and navigation updates
 * sent from the service's thread. feed places fixes at metre offsets from a fixed origin, 5 s
 * apart, and blocks until the service has taken each one, so assertions after it see the updated
 * state. clear destroys the service and resets the track and route singletons.
 */
package com.miberen.mapapp

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.Looper
import androidx.preference.PreferenceManager
import app.model.RouteInfo
import app.routes.RouteRepository
import app.routes.TrackManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.model.RouteInstruction
import com.miberen.navigation.NavigationUpdateInfo
import geo.Route
import nav.NavRoute
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The tracking service through its binder, with fixes fed in by Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Set by startService, which every test calls before clear destroys it.
     */
    private lateinit var controller: ServiceController<TrackingService>
    private lateinit var binder: TrackingService.TrackingBinder
    private val events = Events()

    /** What the service reports, in queues the test waits on (the service works on its own thread). */
    private class Events : Binder(), TrackingServiceCallback {
        val states = LinkedBlockingQueue<Int>()
        val fixes = LinkedBlockingQueue<Boolean>()
        val saved = LinkedBlockingQueue<Long>()
        val routePoints = LinkedBlockingQueue<AGeoPoint>()
        val navigation = LinkedBlockingQueue<NavigationUpdateInfo>()
        override fun asBinder() = this
        override fun onStateChanged(newState: Int, oldState: Int) { states += newState }
        override fun onLocationChanged(location: Location?, orientation: Orientation?) {}
        override fun onTrackLocationChanged(location: Location?, orientation: Orientation?, newPoint: Boolean) { fixes += newPoint }
        override fun onTrackSaved(trackId: Long) { saved += trackId }
        override fun onNewRoutePoint(point: AGeoPoint) { routePoints += point }
        override fun onNavigationUpdate(info: NavigationUpdateInfo) { navigation += info }
    }

    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun clear() {
        controller.destroy()
        TrackManager.clearInstance()
        RouteRepository.clearInstance()
    }

    private fun startService() {
        // startCommand(0, 1) runs onStartCommand with no flags and start id 1 after onCreate, as
        // when the service is started and not only bound.
        controller = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
        // Calling onBind directly returns the real binder for in-process calls.
        binder = controller.get().onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        binder.registerCallback(events)
    }

    /** The time of the next fix; fixes come 5 s apart. */
    private var clock = T0

    /**
     * Feeds a GPS fix [north] metres north and [east] metres east of 47.37 N, 8.54 E, and waits
     * until the service took it.
     */
    private fun feed(north: Double, east: Double = 0.0): Location {
        // Each call takes the clock and advances it 5000 ms: the first fix is at T0, the third at
        // T0 + 10000.
        val time = clock
        clock += 5000
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            // A metre north is 1/111 320 of a degree: 10 m gives about 0.0000898°.
            latitude = 47.37 + north / 111_320.0
            // A degree of longitude shrinks by cos 47.37° ≈ 0.677, so 10 m east is about
            // 0.000133°.
            longitude = 8.54 + east / (111_320.0 * Math.cos(Math.toRadians(47.37)))
            this.time = time
            elapsedRealtimeNanos = (time - T0) * 1_000_000
            accuracy = 5f
            speed = 1.4f
            altitude = 410.0
        }
        locationManager.simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull("fix taken", events.fixes.poll(5, TimeUnit.SECONDS))
        return fix
    }

    private val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /** Waits for the service to report [state]. */
    private fun awaitState(state: Int) {
        while (true) {
            // States other than the one sought are skipped; it fails, naming the current state,
            // once 5 s pass with no state change at all.
            val s = events.states.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("state $state not reached, now ${binder.getStateValue()}")
            if (s == state) break
        }
    }

    /** Waits for the toast the service shows from its own thread. */
    private fun awaitToast(): String {
        // 50 tries 100 ms apart give about 5 s; idling each time lets a toast posted to the main
        // looper appear.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("no toast")
    }

    private fun notificationActions() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(11).actions

    @Test
    fun recordsFixesAndSavesTheTrack() {
        startService()
        binder.startTrackRecording()
        assertEquals(2, binder.getStateValue())
        // Five fixes at 0, 10, 20, 30 and 40 m north, 5 s apart.
        val fixes = (0 until 5).map { feed(10.0 * it) }
        assertEquals(128, binder.getStateValue())
        assertEquals(listOf("Stop", "Pause"), notificationActions().map { it.title.toString() })

        binder.stopTrackRecordWithTitle("Lake walk", "Along the shore")
        val id = events.saved.poll(5, TimeUnit.SECONDS)!!
        assertEquals(0, binder.getStateValue())

        val track = TrackManager.getInstance(app).getTrack(id)!!
        assertEquals("Lake walk", track.info!!.name)
        // Every fed fix is stored, in order, in a single segment.
        assertEquals(fixes.map { it.time }, track.segments.single().points!!.map { it.time })
        // From 0 to 40 m north in 10 m steps: 40 m within 0.5 m, both in the stored track and from
        // the binder.
        assertEquals(40.0, track.info!!.length, 0.5)
        assertEquals(40f, binder.getLengthValue(), 0.5f)
        // The track's time is that of its first fix.
        assertEquals(T0, track.info!!.time)
    }

    @Test
    fun pauseFromTheNotificationAndResume() {
        startService()
        binder.startTrackRecording()
        feed(0.0)
        feed(10.0)

        // The notification's pause button reaches the service's own (not exported) receiver.
        notificationActions()[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(256, binder.getStateValue())
        assertEquals("Continue", notificationActions()[1].title.toString())
        // While paused, no location listener stays registered.
        assertTrue("GPS off while paused", locationManager.locationUpdateListeners.isEmpty())

        assertTrue(binder.resumeTracking())
        assertEquals(2, binder.getStateValue())
        feed(30.0)
        feed(40.0)
        binder.stopTrackRecordWithTitle("Two parts")
        val track = TrackManager.getInstance(app).getTrack(events.saved.poll(5, TimeUnit.SECONDS)!!)!!
        // The fixes before and after the pause land in separate segments: 0 and 10 m, then 30 and
        // 40 m.
        assertEquals(listOf(2, 2), track.segments.map { it.points!!.size })
    }

    @Test
    fun aPausedRecordingComesBackAfterARestartOnlyWhilePaused() {
        startService()
        binder.startTrackRecording()
        feed(0.0)
        binder.pauseTracking()
        // The next startService creates a fresh service instance.
        controller.destroy()

        startService()
        // The new instance comes up in the paused state.
        assertEquals(256, binder.getStateValue())
        binder.resumeTracking()
        binder.stopTrackRecord()
        controller.destroy()

        startService()
        // After a stop, a fresh instance comes up at 0.
        assertEquals(0, binder.getStateValue())
    }

    @Test
    fun gotoReportsDistanceAndBearingAndEndsAtTheWaypoint() {
        // Stored as a string; with 15, the fix at 495 m, 5 m short of the hut 500 m north, ends
        // the goto.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_goto_stop_dist", "15").commit()
        startService()
        val hut = Location("").apply { latitude = 47.37 + 500 / 111_320.0; longitude = 8.54 }
        assertTrue(binder.addWayPoint(hut.latitude, hut.longitude, "Hut", 42L))
        assertEquals(42L, binder.getGotoWaypointId())

        val here = feed(0.0)
        assertEquals(512, binder.getStateValue())
        assertEquals(here.distanceTo(hut), binder.getDistanceValue(), 0.01f)
        // The hut lies due north of the fix, so the bearing is 0 within 0.5°.
        assertEquals(0f, binder.getBearingValue(), 0.5f)
        assertEquals("Hut", binder.getNextStopName())

        feed(495.0)
        awaitState(0)
        assertEquals("Goto target reached", awaitToast())
        // Reaching the target also takes the service out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }

    @Test
    fun aNewRecordingStartsItsTimeFromZero() {
        startService()
        binder.startTrackRecording()
        feed(0.0)
        // Lets the first recording accrue some time, so a total carried over would not be 0.
        Thread.sleep(50)
        binder.pauseTracking()
        binder.stopTrackRecord()
        binder.startTrackRecording()
        assertEquals(0L, binder.getTimeTrackTotal())
    }

    @Test
    fun followsAStoredRoutePointByPoint() {
        // Three points at 0, 300 and 600 m north of the origin; the middle one is labelled.
        val points = listOf(AGeoPoint(47.37, 8.54), AGeoPoint(47.37 + 300 / 111_320.0, 8.54), AGeoPoint(47.37 + 600 / 111_320.0, 8.54))
        points[1].putData("label", "Bridge")
        val routeId = RouteRepository.getInstance(app).insertRoute(RouteInfo(-1, "Along the river"), points)
        startService()
        assertTrue(binder.startRoute(routeId))
        assertEquals(routeId, binder.getFollowedRouteId())

        feed(0.0)
        // At the first point the service reports the second as the next stop, 300 m ahead.
        assertEquals(points[1], events.routePoints.poll(5, TimeUnit.SECONDS))
        assertEquals("Bridge", binder.getNextStopName())
        assertEquals(300f, binder.getDistanceValue(), 1f)

        // 5 m short of the Bridge point, the target moves on to the last point.
        feed(295.0)
        assertEquals(points[2], events.routePoints.poll(5, TimeUnit.SECONDS))
        feed(600.0)
        awaitState(0)
        assertEquals("Route finished", awaitToast())
    }

    @Test
    fun navigatesAStoredRouteByItsInstructions() {
        // 300 m north, then 300 m east.
        val points = listOf(AGeoPoint(47.37, 8.54), AGeoPoint(47.37 + 300 / 111_320.0, 8.54),
            AGeoPoint(47.37 + 300 / 111_320.0, 8.54 + 300 / (111_320.0 * Math.cos(Math.toRadians(47.37)))))
        val instructions = listOf(
            instruction("Head north", RouteInstruction.TurnType.Depart, 0, 1),
            instruction("Turn right onto Bahnhofstrasse", RouteInstruction.TurnType.TurnRight, 1, 2),
            instruction(null, RouteInstruction.TurnType.Finish, 2, 2)
        )
        val repo = RouteRepository.getInstance(app)
        val routeId = repo.saveRoute(Route(RouteInfo(-1, "To the station"), points, null, instructions))
        startService()
        binder.startRouting(NavRoute(repo.getRoutePoints(routeId)!!, repo.getRouteInstructions(routeId)!!))
        assertEquals(64, binder.getStateValue())

        feed(0.0)
        assertEquals(2048, binder.getStateValue())
        // While navigating, the notification has a single action, carrying this intent action.
        assertEquals("com.miberen.mapapp.ts_stop_navigation", shadowOf(notificationActions().single().actionIntent).savedIntent.action)
        assertEquals("Head north", events.navigation.poll(5, TimeUnit.SECONDS)!!.getNextInstruction()!!.text)

        feed(230.0, 3.0)
        val info = events.navigation.poll(5, TimeUnit.SECONDS)!!
        assertEquals("Turn right onto Bahnhofstrasse", info.getNextInstruction()!!.text)
        // At 230 m north the turn at 300 m is 70 m ahead, and 70 m plus 300 m east leaves 370 m;
        // the 3 m east offset stays on route.
        assertEquals(70.0, info.getDistanceToNextInstruction(), 1.0)
        assertEquals(370.0, info.getRemainingDistance(), 1.0)
        assertEquals(370f, binder.getDistanceToNext(), 1f)
        assertFalse(info.isOffRoute())

        // 5 m short of the last point, 300 m north and 300 m east.
        feed(300.0, 295.0)
        awaitState(0)
        assertEquals("You have reached your destination", awaitToast())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf("Head north", "Turn right onto Bahnhofstrasse", "You have reached your destination", "Arrive at destination"), tts.spokenTextList)
    }

    /**
     * Builds a RouteInstruction from the arguments; the finish instruction above passes null text.
     */
    private fun instruction(text: String?, type: RouteInstruction.TurnType, from: Int, to: Int) = RouteInstruction().apply {
        this.text = text
        turnType = type
        segmentIndex = from
        pointIndex = to
    }

    private companion object {
        const val T0 = 1_700_000_000_000L
    }
}
