/*
 * Robolectric tests of the map screen as other screens open it with a VIEW intent. They cover
 * measuring a path through waypoints and an area, loading the shipped outline into a measurement,
 * editing, reversing and saving routes, and showing waypoints on their overlay. Waypoints and
 * routes are first written through WayPointManager and RouteRepository, and openMap then builds
 * TileMapActivity with their ids. The tests drive the tap controller's modes and action items
 * directly, then read the results back from the overlays and stores. The shared instances are
 * cleared after each test.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.Menu
import android.view.MenuInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.ActionMenuView
import androidx.core.view.children
import app.coords.DistanceFormatter
import app.coords.UnitFormatter
import app.model.RouteInfo
import app.routes.RouteRepository
import app.routes.TrackManager
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.WayPoint
import data.MeasurementStore
import data.WayPointManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h640dp")
class MapInteractionTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun clear() {
        // Clears the instances handed out by each getInstance, so data written in one test is not
        // met in the next.
        LayerManager.clearInstance()
        WayPointManager.clearInstance()
        TrackManager.clearInstance()
        RouteRepository.clearInstance()
        MeasurementStore.clearInstance()
    }

    /**
     * Inserts one waypoint per pair, named wp0, wp1 and so on, and returns their ids in the order
     * of the pairs.
     */
    private fun storeWayPoints(vararg p: Pair<Double, Double>): LongArray =
        p.mapIndexed { i, (lat, lon) ->
            WayPointManager.getInstance(app).insertWayPoint(WayPoint("wp$i", lat, lon, 0L), false)
        }.toLongArray()

    /** The map screen opened by another screen's VIEW intent. */
    private fun openMap(what: String, key: String, ids: LongArray): TileMapActivity {
        val intent = Intent(app, TileMapActivity::class.java).setAction(Intent.ACTION_VIEW)
            .putExtra("com.miberen.view.what", what).putExtra(key, ids)
        // setup() takes the activity through create, start and resume, so the screen has handled
        // the intent when this returns.
        return Robolectric.buildActivity(TileMapActivity::class.java, intent).setup().get()
    }

    /** Runs the main looper until [done] (work handed to the IO threads comes back on it). */
    private fun idleUntil(done: () -> Boolean) {
        // Gives up after 10 s; the assert after the loop then fails rather than the test hanging.
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    private fun tap(x: Float, y: Float): MotionEvent {
        val t = SystemClock.uptimeMillis()
        // Only an ACTION_UP event at the point, which is what these tests hand to the mode's
        // onSingleTapUp.
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0)
    }

    /** Stands for the action mode whose menu items are clicked. */
    private val mode = object : ActionMode() {
        override fun setTitle(title: CharSequence?) {}
        override fun setTitle(resId: Int) {}
        override fun setSubtitle(subtitle: CharSequence?) {}
        override fun setSubtitle(resId: Int) {}
        override fun setCustomView(view: View?) {}
        override fun invalidate() {}
        override fun finish() {}
        override fun getMenu(): Menu? = null
        override fun getTitle(): CharSequence? = null
        override fun getSubtitle(): CharSequence? = null
        override fun getCustomView(): View? = null
        override fun getMenuInflater(): MenuInflater? = null
    }

    @Test
    fun measuringThreePointsGivesTheGeodesicLengthAndTheArea() {
        // the waypoint list's "measure" action: a path through the waypoints
        val ids = storeWayPoints(46.9 to 7.4, 46.95 to 7.45, 47.0 to 7.4)
        val activity = openMap("measure_wps", "wps_ids", ids)
        val measurement = activity.getOverlayManager()!!.getOverlay(OverlayManager.OVERLAY_MEASUREMENT) as Measurement
        // The waypoints reach the measurement through work on other threads, so the test waits for
        // all three points before computing.
        idleUntil { measurement.points.size == 3 }
        val values = Measurement.Values()
        measurement.computeValues(values)
        // GeographicLib (Karney) on WGS84: 13473.695 m
        assertEquals(13473.695, values.length, 0.01)
        assertEquals(
            UnitFormatter.formatDistance(values.length, null, DistanceFormatter()).format(activity),
            activity.findViewById<TextView>(ResourceIds.tvValLength).text.toString()
        )

        // an area through three points added with the picker's entry
        activity.findViewById<RadioButton>(ResourceIds.rbTypeArea).isChecked = true
        // The measure callback is taken after the area type is chosen, and the three points are
        // added through it as the picker would add them.
        val callback = activity.tapController.measureCallback!!
        callback.addPoint(AGeoPoint(46.0, 7.0), false)
        callback.addPoint(AGeoPoint(46.0, 7.1), false)
        callback.addPoint(AGeoPoint(46.1, 7.05), false)
        measurement.computeValues(values)
        // GeographicLib: 43046418.35 m², perimeter 31285.462 m
        assertEquals(43046418.35, values.area, 43046418.35 * 1e-5)
        assertEquals(31285.462, values.length, 0.01)
        assertEquals(
            UnitFormatter.formatArea(values.area, null, DistanceFormatter()).format(activity),
            activity.findViewById<TextView>(ResourceIds.tvValArea).text.toString()
        )
        // undone and redone point by point
        assertTrue(callback.onActionItemClicked(mode, RoboMenuItem(1)))
        assertEquals(2, measurement.points.size)
        assertTrue(callback.onActionItemClicked(mode, RoboMenuItem(2)))
        assertEquals(3, measurement.points.size)
    }

    @Test
    fun theMeasureModesOutlineItemMeasuresTheShippedOutline() {
        val activity = openMap("measure_wps", "wps_ids", storeWayPoints(46.9 to 7.4))
        val measurement = activity.getOverlayManager()!!.getOverlay(OverlayManager.OVERLAY_MEASUREMENT) as Measurement
        idleUntil { measurement.points.size == 1 }
        val bar = activity.findViewById<ViewGroup>(androidx.appcompat.R.id.action_mode_bar)
        // Item 11 is clicked through the action-mode bar's own menu rather than through the
        // callback.
        bar.children.filterIsInstance<ActionMenuView>().single().menu.performIdentifierAction(11, 0)
        // the outline of assets/Umriss_BRD.kml follows the waypoint
        assertTrue(measurement.points.size > 20)
    }

    @Test
    fun editingARouteByTapsThenSavingStoresItsPoints() {
        val repo = RouteRepository.getInstance(app)
        val id = repo.insertRoute(RouteInfo(-1, "Tour"), listOf(AGeoPoint(46.9, 7.4), AGeoPoint(46.95, 7.45)))
        // the route list's "edit": the route in the route editor
        val activity = openMap("com.miberen.edit.route", "routeIds", longArrayOf(id))
        val editor = activity.tapController.routeMode!!
        val map = activity.mapView

        // Each tap near a bottom corner adds a point after the route's two stored points.
        assertTrue(editor.onSingleTapUp(tap(30f, map.height - 40f)))
        assertTrue(editor.onSingleTapUp(tap(map.width - 30f, map.height - 40f)))
        // The expected positions are read from the view after the taps, so they match only while
        // the taps leave the map where it was.
        val tapped = listOf(
            map.pixelToGeo(30f, map.height - 40f, AGeoPoint()),
            map.pixelToGeo(map.width - 30f, map.height - 40f, AGeoPoint())
        )
        val expected = listOf(AGeoPoint(46.9, 7.4), AGeoPoint(46.95, 7.45)) + tapped

        // undo takes the last tap back, redo puts it back
        assertTrue(editor.onActionItemClicked(mode, RoboMenuItem(6)))
        // Item 6 takes the last tap back and item 5 puts it back, so both taps remain before the
        // save with item 1.
        assertTrue(editor.onActionItemClicked(mode, RoboMenuItem(5)))
        // save
        assertTrue(editor.onActionItemClicked(mode, RoboMenuItem(1)))

        val stored = repo.getRoutePoints(id)!!
        assertEquals(4, stored.size)
        // Compares in order, each within 1e-6 degrees: the two stored points first, then the two
        // taps.
        stored.zip(expected).forEach { (s, e) ->
            assertEquals(e.latitude, s.latitude, 1e-6)
            assertEquals(e.longitude, s.longitude, 1e-6)
        }
        // the stored route is shown on the route overlay
        assertTrue(activity.getOverlayManager()!!.routeOverlay!!.getRouteIds().contains(id))
    }

    @Test
    fun reversingTheEditedRouteEnablesSaveAndUndo() {
        val id = RouteRepository.getInstance(app).insertRoute(RouteInfo(-1, "Tour"), listOf(AGeoPoint(46.9, 7.4), AGeoPoint(46.95, 7.45)))
        val activity = openMap("com.miberen.edit.route", "routeIds", longArrayOf(id))
        val menu = activity.findViewById<ViewGroup>(androidx.appcompat.R.id.action_mode_bar).children.filterIsInstance<ActionMenuView>().single().menu
        // Item 3 reverses the route, after which save (item 1) and undo (item 6) must both be
        // enabled.
        menu.performIdentifierAction(3, 0)
        assertTrue(menu.findItem(1).isEnabled && menu.findItem(6).isEnabled)
    }

    @Test
    fun aNewRouteSavedFromTheMenuIsStoredOnceWhenTheEditorCloses() {
        // An id of -1 opens the editor on a new route that has no stored record yet.
        val activity = openMap("com.miberen.edit.route", "routeIds", longArrayOf(-1))
        val editor = activity.tapController.routeMode!!
        val map = activity.mapView
        editor.onSingleTapUp(tap(30f, map.height - 40f))
        editor.onSingleTapUp(tap(map.width - 30f, map.height - 40f))
        assertTrue(editor.onActionItemClicked(mode, RoboMenuItem(1)))
        // closing the editor saves the changes into the same record
        activity.finishRouteEditing()
        // One route in the store means the save from the menu and the save on close wrote to the
        // same record.
        assertEquals(1L, RouteRepository.getInstance(app).countRoutes())
    }

    @Test
    fun showOnMapIntentForTwoWaypointsPutsThemInTheWaypointOverlay() {
        val ids = storeWayPoints(46.5 to 7.0, 46.6 to 7.2)
        val activity = openMap("com.miberen.view.wpoints_ids", "wps_ids", ids)

        val overlay = activity.getOverlayManager()!!.waypointOverlay!!
        assertEquals(ids.toList(), overlay.getWayPoints().map { it.id })
        // the map is fitted to them
        val visible = activity.mapView.fillBoundingBox(BBox84())
        assertTrue(visible.contains(46.5, 7.0) && visible.contains(46.6, 7.2))
    }
}
