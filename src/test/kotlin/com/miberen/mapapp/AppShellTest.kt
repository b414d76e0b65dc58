/*
 * Drives the map screen in Robolectric and checks each navigation drawer item and the screen it
 * opens. It also covers the storage item, which shows only while cache storage is missing, the
 * zoom controls, and the first-run tutorial drawn with native graphics. Last come the WMS server
 * suggestions, loaded from a routing server stub. A TileServerStub started for each test instance
 * is set as the tile host before each test; after it, the stub stops and the LayerManager
 * singleton is cleared. Most UI steps are followed by idling the main looper, so posted work and
 * fragment transactions run before the checks.
 */
package com.miberen.mapapp

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.dialog.WmsServerSuggestionsDialogFragment
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.prefs.V11AppPreferenceActivity
import com.miberen.mapapp.stubs.RoutingServerStub
import com.miberen.mapapp.stubs.TileServerStub
import com.miberen.mapapp.ui.SMZoomControls
import com.miberen.mapapp.ui.TutorialView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment

/**
 * The map screen's shell: the navigation drawer, the zoom controls, the first-run tutorial; and the
 * WMS server suggestions read from the routing stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
class AppShellTest {
    private val tiles = TileServerStub().start()
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun pointAtStub() {
        // commit writes the host at once, before HostSettings.init runs.
        prefs.edit().putString("server.wmts.geo.admin.ch", tiles.baseUrl).commit()
        HostSettings.init(app)
    }

    @After
    fun stop() {
        tiles.stop()
        LayerManager.clearInstance()
        IntentTargetResolver[app].release()
    }

    private fun mapScreen(tutorialSeen: Boolean = true): TileMapActivity {
        // Storing the current tutorial version marks the tutorial as seen, so the screen opens
        // without it; with false, the stored value is left as it is.
        if (tutorialSeen) prefs.edit().putInt("pres.tut.version", TutorialFragment.version).commit()
        return Robolectric.buildActivity(TileMapActivity::class.java).setup().visible().get()
    }

    private fun drawerList(act: TileMapActivity): ListView = act.findViewById(ViewIds.nav_drawer_list)

    @Test
    fun eachDrawerItemOpensItsScreen() {
        val act = mapScreen()
        val list = drawerList(act)
        val expected = mapOf(
            1 to AddWaypointFromMapActivity::class.java,
            2 to WaypointListActivity::class.java,
            4 to RouteListActivity::class.java,
            5 to CachedMapsListFragmentActivity::class.java,
            7 to CacheRootSelectionActivity::class.java,
            9 to SystemCheckActivity::class.java,
            10 to ContactActivity::class.java,
            11 to V11AppPreferenceActivity::class.java,
            12 to AboutActivity::class.java,
        )
        val seen = ArrayList<Int>()
        // Walks every adapter entry; disabled entries are skipped before any click.
        for (pos in 0 until list.adapter.count) {
            val item = list.adapter.getItem(pos) as NavigationDrawerFragment.MenuItem2
            if (!list.adapter.isEnabled(pos)) continue
            list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
            shadowOf(Looper.getMainLooper()).idle()
            seen += item.id
            // Item 3 must ask for fine location, item 14 must open a dialog, and every other id
            // must start the activity listed for it in expected.
            when (item.id) {
                // recording asks for the location first
                3 -> assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(act).lastRequestedPermission.requestedPermissions[0])
                14 -> assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
                else -> assertEquals(expected[item.id]!!.name, shadowOf(act).nextStartedActivity.component!!.className)
            }
        }
        // Item 14 is not required here, since the next test shows it is listed only while the
        // cache storage is unmounted.
        assertTrue(seen.containsAll(expected.keys + 3))

        // the trigger at the top opens About
        act.findViewById<TextView>(ViewIds.about_trigger).dispatchTouchEvent(
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // A single down event on the trigger is enough.
        assertEquals(AboutActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun theStorageItemIsThereOnlyWhileTheCacheStorageIsMissing() {
        val root = CacheDirProvider.getCacheRoot(app)
        // The storage state is set for the cache root path before each map screen is built.
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED)
        val ids = { list: ListView -> (0 until list.adapter.count).map { (list.adapter.getItem(it) as NavigationDrawerFragment.MenuItem2).id } }
        assertFalse(14 in ids(drawerList(mapScreen())))

        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_UNMOUNTED)
        // A new map screen is built after the change, so its drawer is filled under the unmounted
        // state.
        val list = drawerList(mapScreen())
        assertTrue(14 in ids(list))
    }

    @Test
    fun zoomControlsZoomTheMap() {
        val act = mapScreen()
        val zoom = act.mapView.zoomLevel
        val controls = act.findViewById<SMZoomControls>(R.id.zoom_controls)
        val label = controls.findViewById<TextView>(ResourceIds.zoomLevel)
        assertEquals("$zoom", label.text.toString())

        controls.findViewById<android.view.View>(ResourceIds.zoomIn).performClick()
        // One tap in raises the zoom by one; the two taps out below bring it to one under the
        // start.
        assertEquals(zoom + 1, act.mapView.zoomLevel)
        assertEquals("${zoom + 1}", label.text.toString())
        controls.findViewById<android.view.View>(ResourceIds.zoomOut).performClick()
        controls.findViewById<android.view.View>(ResourceIds.zoomOut).performClick()
        assertEquals(zoom - 1, act.mapView.zoomLevel)
    }

    @Test
    fun theTutorialShowsItsFirstHintAndEnds() {
        val act = mapScreen(tutorialSeen = false)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = act.supportFragmentManager.fragments.filterIsInstance<TutorialFragment>().single()
        val view = fragment.requireView().findViewById<TutorialView>(ResourceIds.tutorialView)
        // Showing the tutorial stores its version at once.
        assertEquals(TutorialFragment.version, prefs.getInt("pres.tut.version", 0))

        // the first hint (no focus): the whole screen dimmed, the hint's box at a third of the height
        val frame = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(frame))
        // Pixel (2, 2), near the top left corner, is covered only by the dimming overlay.
        assertEquals(ContextCompat.getColor(act, ColorIds.tutorialOverlay), frame.getPixel(2, 2))
        // The point in the middle, 2 px below a third of the view height, lies inside the first
        // hint's box.
        assertEquals(ContextCompat.getColor(act, ColorIds.tutorialHintBackground), frame.getPixel(view.width / 2, (view.height * 0.33f).toInt() + 2))

        // each lift shows the next hint; after the last one the tutorial goes
        var taps = 0
        // The cap of 20 taps stops the loop if the tutorial never ends; each tap is a down and an
        // up event at the same point, and idling lets the fragment removal run.
        while (act.supportFragmentManager.fragments.any { it is TutorialFragment } && taps < 20) {
            val t = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10f, 10f, 0))
            shadowOf(Looper.getMainLooper()).idle()
            taps++
        }
        assertEquals(7, taps) // the hints: intro, drawer button, search, my location, overflow, map, end
        assertNull(act.supportFragmentManager.fragments.firstOrNull { it is TutorialFragment })
    }

    @Test
    fun wmsServerSuggestionsComeFromTheIndex() {
        val routing = RoutingServerStub().start()
        try {
            // The routing host is set to the routing stub before the map screen is built.
            prefs.edit().putString("server.routing.mapapp.invalid", routing.baseUrl).commit()
            HostSettings.init(app)
            val act = mapScreen()
            val dialog = WmsServerSuggestionsDialogFragment()
            dialog.show(act.supportFragmentManager, "wms")
            shadowOf(Looper.getMainLooper()).idle()
            val list = dialog.requireView().findViewById<ListView>(R.id.listView)
            // The list may be filled only after idling, so the loop sleeps and idles until an
            // adapter appears, for at most 10 s.
            val end = SystemClock.uptimeMillis() + 10_000
            while (list.adapter == null && SystemClock.uptimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The stub's index gives three servers; the first row's title and area are checked.
            assertEquals(3, list.adapter.count)
            val row = list.adapter.getView(0, null, list)
            assertEquals("Swiss federal geodata", row.findViewById<TextView>(R.id.tvTitle).text.toString())
            assertEquals("Switzerland, Switzerland", row.findViewById<TextView>(R.id.tvArea).text.toString())

            // a server's details, with the map preview on its area
            list.performItemClick(row, 0, 0)
            shadowOf(Looper.getMainLooper()).idle()
            // Child 1 of the switcher is the details view, shown after the click.
            assertEquals(1, dialog.requireView().findViewById<ViewSwitcher>(R.id.viewsSwitcher).displayedChild)
            assertEquals("Maps of the Swiss Confederation", dialog.requireView().findViewById<TextView>(R.id.tvAbstract).text.toString())
        } finally {
            // Stopped in finally, so the stub shuts down even when an assertion fails.
            routing.stop()
        }
    }
}
