/*
 * Drives the map screen under Robolectric against a real TrackingService whose binder is handed to
 * the activity's bindService, so menu clicks and dialogs act on the same service the test then
 * inspects. setUp builds the service, registers a callback that pushes every reported fix and
 * saved track id into blocking queues, and maps the bind request to that binder; tearDown destroys
 * the service and clears the layer and track singletons. Each test launches the activity, acts
 * through clickMenu and the dialog helpers, and feeds GPS fixes through the shadow
 * LocationManager. It then waits on the queues, because the service reports from its own thread.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Binder
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.coords.TimeFormatter
import app.dialog.SystemCheckDialog
import app.routes.TrackManager
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.model.TrackInfo
import com.miberen.mapapp.stubs.TileServerStub
import com.miberen.navigation.NavigationUpdateInfo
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
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Tracking from the map screen: recording through its menu and the save dialog, locate me, and
 * the follow/zoom options of the my-location control.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h640dp")
class TrackingScreenTest {
    /**
     * Started when the test instance is constructed and stopped in tearDown.
     */
    private val stub = TileServerStub().start()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<TrackingService>
    private lateinit var binder: TrackingService.TrackingBinder
    /**
     * Gets one entry per fix the service reports: false for a plain location, the newPoint flag
     * for a fix taken while tracking; feed only checks that something arrived.
     */
    private val fixes = LinkedBlockingQueue<Boolean>()
    private val saved = LinkedBlockingQueue<Long>()

    /**
     * asBinder returns this object itself, so the callback can be registered with the binder
     * in-process.
     */
    private val events = object : Binder(), TrackingServiceCallback {
        override fun asBinder() = this
        override fun onStateChanged(newState: Int, oldState: Int) {}
        override fun onLocationChanged(location: Location?, orientation: Orientation?) { fixes += false }
        override fun onTrackLocationChanged(location: Location?, orientation: Orientation?, newPoint: Boolean) { fixes += newPoint }
        override fun onTrackSaved(trackId: Long) { saved += trackId }
        override fun onNewRoutePoint(point: AGeoPoint) {}
        override fun onNavigationUpdate(info: NavigationUpdateInfo) {}
    }

    @Before
    fun setUp() {
        // Points the tile server preference at the local stub so the map loads its tiles from it;
        // commit writes it at once, before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("server.wmts.geo.admin.ch", stub.baseUrl).commit()
        HostSettings.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The screen binds to this service.
        service = Robolectric.buildService(TrackingService::class.java).create()
        // The binder comes straight from onBind rather than a real bind, so the test holds the
        // same object the activity later receives.
        binder = service.get().onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        binder.registerCallback(events)
        // Any bindService for TrackingService now yields this binder; launch checks that the
        // activity got it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackingService::class.java), binder)
    }

    @After
    fun tearDown() {
        service.destroy()
        stub.stop()
        // Clearing the singletons keeps layers and tracks of one test out of the next.
        LayerManager.clearInstance()
        TrackManager.clearInstance()
    }

    private fun launch(): TileMapActivity {
        // setup runs the lifecycle up to resumed; the idle then runs work posted to the main
        // looper, such as delivery of the bound binder, before it is compared.
        val activity = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(binder, activity.getTrackingBinder())
        return activity
    }

    private fun clickMenu(activity: TileMapActivity, title: String) {
        val menu = shadowOf(activity).optionsMenu
        // Preparing the menu first sets item visibility for the current state, so items such as
        // "Stop recording" are found only when they apply.
        activity.onPrepareOptionsMenu(menu)
        // single fails the test if no visible item, or more than one, has this title.
        val item = (0 until menu.size()).map { menu.getItem(it) }.single { it.title == title && it.isVisible }
        activity.onOptionsItemSelected(item)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** "Record track"; the system check offered first (battery optimisation is on, as the host has it) is put off. */
    private fun record(activity: TileMapActivity) {
        clickMenu(activity, "Record track")
        val check = activity.supportFragmentManager.fragments.filterIsInstance<SystemCheckDialog>().single()
        // Recording has not begun while the check dialog is open.
        assertEquals(0, binder.getStateValue())
        (check.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun feed(lat: Double, lon: Double, time: Long): Location {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.time = time
            // Fix times count from T0, so a fix at T0 has 0 ns of elapsed realtime and one at T0 +
            // 5000 has 5 000 000 000 ns.
            elapsedRealtimeNanos = (time - T0) * 1_000_000
            accuracy = 5f
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        // Waits up to 5 s for the service's callback, which comes from its own thread.
        assertNotNull("fix taken", fixes.poll(5, TimeUnit.SECONDS))
        return fix
    }

    /** The follow/zoom options, opened from the my-location control, and the labels of their rows. */
    private fun zoomOptions(activity: TileMapActivity): Pair<List<String>, androidx.appcompat.app.AlertDialog> {
        clickMenu(activity, "My location")
        val dlg = (activity.supportFragmentManager.findFragmentByTag("dialog") as ZoomLevelDialog).dialog as androidx.appcompat.app.AlertDialog
        val list = dlg.findViewById<ListView>(R.id.lv_zoom_options)!!
        // Each row view is built from the adapter and its label read, so the rows are checked as
        // they would be shown.
        val rows = (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.txt_name).text.toString()
        }
        return rows to dlg
    }

    @Test
    fun recordFromTheMenuAndSaveInTheDialog() {
        val activity = launch()
        record(activity)
        // Recording also starts the service as a started service, not only a bound one.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(2, binder.getStateValue())
        feed(47.37, 8.54, T0)
        // The second fix, 0.0001° further north and 5 s later, gives the time the save dialog
        // proposes as the name.
        val last = feed(47.3701, 8.54, T0 + 5000)

        val (rows, options) = zoomOptions(activity)
        assertEquals(listOf("Recording"), rows)
        assertEquals(View.VISIBLE, options.findViewById<View>(R.id.txt_no_more_options)!!.visibility)
        options.dismiss()

        clickMenu(activity, "Stop recording")
        val save = (activity.supportFragmentManager.findFragmentByTag("dialog") as TrackSaveDialogFragment).dialog as android.app.AlertDialog
        val name = save.findViewById<EditText>(R.id.etName)
        // The name field is prefilled from the last fix's time through TimeFormatter.
        assertEquals(TimeFormatter.formatTimestamp(last.time), name.text.toString())
        name.setText("Morning walk")
        save.findViewById<EditText>(R.id.etDesc).setText("To the lake")
        save.findViewById<EditText>(R.id.actvCategory).setText("Hiking")
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Waits up to 5 s for the id the service reports once the track is stored, then loads that
        // track.
        val track = TrackManager.getInstance(app).getTrack(saved.poll(5, TimeUnit.SECONDS)!!)!!
        assertEquals(listOf("Morning walk", "To the lake", "Hiking", 2L),
            listOf(track.info!!.name, track.info!!.color, track.info!!.description, track.info!!.pointCount))
        assertEquals(0, binder.getStateValue())

        // the map menu's track list shows it
        clickMenu(activity, "Tracks")
        // The list activity is built from the intent that the "Tracks" item started, as the shadow
        // recorded it.
        val list = Robolectric.buildActivity(TrackListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            .findViewById<ListView>(R.id.track_list)
        // The list loads in the background: up to 250 rounds of 20 ms, about 5 s, idling the main
        // looper each round until it holds one entry.
        repeat(250) { if (list.adapter?.count != 1) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals("Morning walk", (list.adapter.getItem(0) as TrackInfo).name)
    }

    @Test
    fun backDuringNavigationStopsTheNavigationAndKeepsTheRecording() {
        val activity = launch()
        record(activity)
        binder.startRouting(NavRoute(listOf(AGeoPoint(46.9, 7.4), AGeoPoint(46.95, 7.45)), emptyList()))
        // The state is a bit set: starting routing adds 64 to the 2 that recording set.
        assertEquals(2 or 64, binder.getStateValue())
        activity.onBackPressed()
        // Back clears only the bit routing added; the recording goes on and the activity stays
        // open.
        assertEquals(2, binder.getStateValue())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun gotoOptionCentresTheMapBetweenPositionAndTarget() {
        val activity = launch()
        binder.addWayPoint(47.40, 8.60, "Hut", 7L)
        feed(47.36, 8.52, T0)
        assertEquals(512, binder.getStateValue())

        val (rows, options) = zoomOptions(activity)
        assertEquals(listOf("Navigating"), rows)
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Waypoint at 47.40, 8.60 and fix at 47.36, 8.52: the midpoint is 47.38, 8.56, checked
        // within 0.001°.
        val centre = activity.mapView.getMapCenter(AGeoPoint())
        assertEquals(47.38, centre.latitude, 0.001)
        assertEquals(8.56, centre.longitude, 0.001)
    }

    @Test
    fun locateMeCentresOnTheFixAndStopsFromTheControl() {
        val activity = launch()
        clickMenu(activity, "My location")
        // With no fix yet the state is 4; the first fix moves it to 4096.
        assertEquals(4, binder.getStateValue())
        feed(47.36, 8.52, T0)
        // feed idles before it waits for the fix, so main-thread work posted by the callback after
        // that runs only on this idle, before the centre is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4096, binder.getStateValue())
        val centre = activity.mapView.getMapCenter(AGeoPoint())
        assertEquals(47.36, centre.latitude, 1e-6)
        assertEquals(8.52, centre.longitude, 1e-6)

        // once located, the control offers following the position; "Stop locating" ends it
        val (rows, options) = zoomOptions(activity)
        assertEquals(listOf("Following the position"), rows)
        options.dismiss()
        clickMenu(activity, "Stop locating")
        assertEquals(0, binder.getStateValue())
    }

    private companion object {
        /**
         * A fixed base time keeps fix timestamps, and so the prefilled track name, the same on
         * every run.
         */
        const val T0 = 1_700_000_000_000L
    }
}
