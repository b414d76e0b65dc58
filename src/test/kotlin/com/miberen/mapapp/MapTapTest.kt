/*
 * Drives the map screen's touch handling under Robolectric. A test fills the singleton stores or
 * sets a location, opens TileMapActivity, and draws the map once so the layers place their items.
 * It then sends MotionEvents at a coordinate's pixel and checks the fragment tagged
 * "bottom_sheet_frag", the started intents, the modes and the tracking binder. Background loading
 * is waited for by polling the main looper against the wall clock, and singletons that outlive the
 * per-test application are cleared after each test.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import app.feature.info.WaypointInfoFragment
import app.model.RouteInfo
import app.routes.RouteRepository
import app.routes.TrackManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.miberen.mapapp.layers.CrosshairLayer
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import data.WayPointManager
import geom.PixelPoint
import infosheet.LocationInfoFragment
import infosheet.RouteInfoFragment
import infosheet.TrackInfoFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration

/** Taps, long presses and Back on the map screen, as its MapTapController handles them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h640dp")
class MapTapTest {
    /**
     * A getter because Robolectric creates a new application for each test, so every access reads
     * the current one.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Without this the singleton managers would keep the stores built for the previous test's
     * application.
     */
    @After
    fun clear() {
        LayerManager.clearInstance()
        WayPointManager.clearInstance()
        TrackManager.clearInstance()
        RouteRepository.clearInstance()
        forgetFileProviderRoots()
    }

    /** FileProvider keeps the folders of the first app it served, and each test has its own. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * With what == null no extras are added, and key and ids are ignored. setup() drives create,
     * start, resume and visibility, and the idle afterwards runs the work those steps posted.
     */
    private fun mapScreen(what: String? = null, key: String = "", ids: LongArray = LongArray(0)): TileMapActivity {
        val intent = Intent(app, TileMapActivity::class.java).setAction(Intent.ACTION_VIEW)
        if (what != null) intent.putExtra("com.miberen.view.what", what).putExtra(key, ids)
        val activity = Robolectric.buildActivity(TileMapActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Runs the main-looper tasks that are due now without moving the Robolectric clock, so delayed
     * work does not fire.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Draws the map once: the layers place what they show, where touches then find it. */
    private fun draw(activity: TileMapActivity) {
        // Relies on the w400dp-h640dp qualifier for a non-zero size; a width or height of 0 would
        // make createBitmap throw.
        val map = activity.mapView
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
    }

    private fun touch(activity: TileMapActivity, action: Int, p: PixelPoint) {
        // The Robolectric clock stands still between calls, so a DOWN and an UP sent back to back
        // share one time and make a tap of zero duration.
        val t = SystemClock.uptimeMillis()
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x, p.y, 0))
    }

    /** A finger put down on the pixel of [lat]/[lon] and lifted at once. */
    private fun tapAt(activity: TileMapActivity, lat: Double, lon: Double) {
        val p = activity.mapView.geoToScreen(lat, lon, PixelPoint())
        touch(activity, MotionEvent.ACTION_DOWN, p)
        touch(activity, MotionEvent.ACTION_UP, p)
        idle()
    }

    private fun sheet(activity: TileMapActivity) = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")

    /** The texts of the views under [v], one a line. */
    private fun texts(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { texts(v.getChildAt(it)) }
        else -> ""
    }

    @Test
    fun tapOnAWaypointOpensItsSheetWithItsName() {
        val id = WayPointManager.getInstance(app).insertWayPoint(WayPoint("Hut", 46.9, 7.4, 0L), false)
        val activity = mapScreen("com.miberen.view.wpoints_ids", "wps_ids", longArrayOf(id))
        draw(activity)
        tapAt(activity, 46.9, 7.4)
        val sheet = sheet(activity) as WaypointInfoFragment
        assertTrue(texts(sheet.requireView()).lines().contains("Hut"))
    }

    /** The icon of a sheet that moved on to another waypoint opens that one's photo, or its editor when it has none. */
    @Test
    fun theIconOfAReusedWaypointSheetActsOnTheWaypointNowShown() {
        forgetFileProviderRoots()
        val store = WayPointManager.getInstance(app)
        val ids = listOf(7.4, 7.6, 7.8).map { store.insertWayPoint(WayPoint("wp $it", 46.9, it, 0L), false) }
        // withIndex gives a.png to ids[0] and b.png to ids[1]; ids[2] stays without a photo.
        for ((i, name) in listOf("a.png", "b.png").withIndex()) {
            val photo = File(app.filesDir, name)
            photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            store.updatePhoto(ids[i], photo)
        }
        val activity = mapScreen("com.miberen.view.wpoints_ids", "wps_ids", ids.toLongArray())
        draw(activity)
        fun iconClickAt(lon: Double): Intent {
            tapAt(activity, 46.9, lon)
            // the thumbnail loads in the background
            repeat(50) { Thread.sleep(10); idle() }
            // nextStartedActivity returns and removes the next started intent, so each call reads
            // only the intent its own click started.
            sheet(activity)!!.requireView().findViewById<View>(R.id.ivIcon).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertTrue(iconClickAt(7.4).dataString!!.endsWith("a.png"))
        assertTrue(iconClickAt(7.6).dataString!!.endsWith("b.png"))
        // getLongExtra returns the default -1 when "wpId" is absent, so a missing extra fails the
        // comparison.
        assertEquals(ids[2], iconClickAt(7.8).getLongExtra("wpId", -1))
    }

    /** The tracking service the map screen binds to. */
    private fun trackingBinder(): TrackingService.TrackingBinder {
        // The binder is registered with the shadow application, so the activity's bindService to
        // that component receives this instance and the test can read its state.
        val binder = Robolectric.buildService(TrackingService::class.java).create().get()
            .onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackingService::class.java), binder)
        return binder
    }

    /** Without the location permission, the sheet's Go to asks for it and the goto starts once it is granted. */
    @Test
    fun waypointSheetShowsStreetViewAndStartsTheGotoOnceLocationIsGranted() {
        val binder = trackingBinder()
        val id = WayPointManager.getInstance(app).insertWayPoint(WayPoint("Hut", 46.9, 7.4, 0L), false)
        val activity = mapScreen("com.miberen.view.wpoints_ids", "wps_ids", longArrayOf(id))
        draw(activity)
        tapAt(activity, 46.9, 7.4)
        val sheet = sheet(activity)!!.requireView()

        // The popup's listener is called directly with the item of id 4, which is expected to
        // launch the street view URI of the waypoint's coordinates.
        sheet.findViewById<View>(R.id.btMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(4))
        assertEquals("google.streetview:cbll=46.9,7.4", shadowOf(activity).nextStartedActivity.dataString)

        val goto = sheet.findViewById<View>(R.id.btGoto)
        assertTrue(goto.isEnabled)
        // Without the permission, the click requests it instead of starting the goto, so the
        // binder state is still 0 here.
        goto.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        assertEquals(0, binder.getStateValue())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric does not answer permission requests by itself. The grant is recorded first,
        // then the result is handed to the activity with the request code it asked with; only
        // after that does the state become 16.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(16, binder.getStateValue())
        assertEquals(id, binder.getGotoWaypointId())
        assertEquals("Hut", binder.getNextStopName())
    }

    @Test
    fun waypointSheetOpensAgainAfterItsGotoOrASwipe() {
        trackingBinder()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val id = WayPointManager.getInstance(app).insertWayPoint(WayPoint("Hut", 46.9, 7.4, 0L), false)
        val activity = mapScreen("com.miberen.view.wpoints_ids", "wps_ids", longArrayOf(id))
        draw(activity)
        tapAt(activity, 46.9, 7.4)
        sheet(activity)!!.requireView().findViewById<View>(R.id.btGoto).performClick()
        idle()
        assertNull(sheet(activity))
        tapAt(activity, 46.9, 7.4)
        assertTrue(sheet(activity) is WaypointInfoFragment)
        // swiped away, it closes as well
        (sheet(activity) as WaypointInfoFragment).getSheetBehavior()!!.state = BottomSheetBehavior.STATE_HIDDEN
        // Moves the clock on by a second so work posted with a delay after the state change can
        // run; a plain idle would not advance time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(sheet(activity))
        tapAt(activity, 46.9, 7.4)
        assertTrue(sheet(activity) is WaypointInfoFragment)
    }

    @Test
    fun tapOnARouteEndOpensTheRouteSheet() {
        val id = RouteRepository.getInstance(app).insertRoute(RouteInfo(-1, "Tour"), listOf(AGeoPoint(46.9, 7.4), AGeoPoint(46.95, 7.45)))
        val activity = mapScreen("com.miberen.view.route", "routeIds", longArrayOf(id))
        draw(activity)
        tapAt(activity, 46.9, 7.4)
        val sheet = sheet(activity) as RouteInfoFragment
        // The name may fill in later, so this polls instead of reading the text once.
        idleUntil { texts(sheet.requireView()).contains("Tour") }
    }

    @Test
    fun tapOnATrackEndOpensTheTrackSheet() {
        val tracks = TrackManager.getInstance(app)
        listOf(46.9 to 7.4, 46.92 to 7.42).forEachIndexed { i, (lat, lon) ->
            tracks.addTrackPoint(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = 1000L * i }, 0f, 0f, null)
        }
        val id = tracks.saveTrack("Walk", null)!!
        val activity = mapScreen()
        val layer = activity.getOverlayManager()!!.getOverlay(OverlayManager.OVERLAY_TRACKS) as TrackLayer2
        layer.addTrack(tracks.getTrack(id), 0xFFFF0000.toInt())
        // Drawing and tapping repeat inside the poll because the layer may place the track only
        // after background work. Each call of the lambda, including the final check in idleUntil,
        // draws and taps again.
        idleUntil {
            draw(activity)
            tapAt(activity, 46.9, 7.4)
            sheet(activity) is TrackInfoFragment
        }
        idleUntil { texts(sheet(activity)!!.requireView()).contains("Walk") }
    }

    @Test
    fun longPressOnTheLocationMarkerOpensTheLocationSheet() {
        val activity = mapScreen()
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.95; longitude = 7.45; accuracy = 5f }
        activity.getOverlayManager()!!.updateLocation(here, null, true)
        draw(activity)
        val p = activity.mapView.geoToScreen(here, PixelPoint())
        touch(activity, MotionEvent.ACTION_DOWN, p)
        // Advancing the clock a second past the long-press timeout while the finger is down turns
        // the touch into a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(activity, MotionEvent.ACTION_UP, p)
        val sheet = sheet(activity) as LocationInfoFragment
        // The expected text is built with the same formatter and preferences, so the check holds
        // whatever coordinate format is set.
        val coords = CoordFormatter.fromDefaultPrefs(app).formatPoint(AGeoPoint(46.95, 7.45))
        assertTrue(texts(sheet.requireView()).contains(coords))
    }

    @Test
    fun backClosesTheSheetThenTheModeThenLeavesTheMap() {
        val id = WayPointManager.getInstance(app).insertWayPoint(WayPoint("Hut", 46.9, 7.4, 0L), false)
        val activity = mapScreen("com.miberen.view.wpoints_ids", "wps_ids", longArrayOf(id))
        shadowOf(activity).clickMenuItem(1104) // add waypoint
        val crosshair = { activity.mapView.viewOverlays.any { it is CrosshairLayer } }
        assertTrue(crosshair())
        draw(activity)
        tapAt(activity, 46.9, 7.4)
        assertTrue(sheet(activity) is WaypointInfoFragment)

        // The first Back closes only the sheet; idle lets its removal run before the check, and
        // the mode stays on.
        activity.onBackPressed()
        idle()
        assertNull(sheet(activity))
        assertTrue(activity.tapController.hasActiveMode())
        // The second Back ends the mode and its crosshair but leaves the activity open; only the
        // third finishes it.
        activity.onBackPressed()
        assertFalse(activity.tapController.hasActiveMode())
        assertFalse(crosshair())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addWaypointModeOpensTheEditorWithTheMapCentre() {
        val activity = mapScreen()
        shadowOf(activity).clickMenuItem(1104)
        // Read before the mode's item runs, so the waypoint handed to the editor can be compared
        // with it.
        val centre = activity.mapView.getMapCenter(AGeoPoint())
        assertTrue(activity.tapController.addWayPointMode!!.menu.performIdentifierAction(1, 0))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AddWaypointFromMapActivity::class.java.name, started.component?.className)
        @Suppress("DEPRECATION")
        val wp = started.getParcelableExtra<WayPoint>("wp")!!
        assertEquals(centre.latitude, wp.latitude, 1e-9)
        assertEquals(centre.longitude, wp.longitude, 1e-9)
        // the mode ended by its own item is over
        assertFalse(activity.tapController.hasActiveMode())
    }

    @Test
    fun aRunningModeComesBackAfterTheScreenIsRecreated() {
        // The controller is kept so this activity can be recreated; recreate() replaces the
        // instance through its saved state, and get() then returns the new one.
        val controller = Robolectric.buildActivity(TileMapActivity::class.java).setup()
        shadowOf(controller.get()).clickMenuItem(1106)
        controller.recreate()
        idle()
        assertTrue(controller.get().tapController.trimBboxMode != null)
        assertTrue(controller.get().getOverlayManager()!!.crosshairOverlay != null)
    }

    /**
     * Polls for at most 10 seconds of wall time, sleeping 10 ms between tries so background
     * threads can progress. The last assertTrue calls done() once more, so a timeout ends in an
     * assertion failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }
}
