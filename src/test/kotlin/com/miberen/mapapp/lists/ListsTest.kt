/*
 * Robolectric tests of the waypoint and route list screens: sort orders, row reuse, importing
 * files as routes, multi-selection with delete and rename, and picking waypoints for a result.
 * Each test stores data through the WayPointManager or RouteRepository singletons and builds the
 * screen. It then polls with waitUntil, which drains the main looper until background loading has
 * reached the RecyclerView adapter. Assertions read the adapter's items as MapItem names, and
 * row() lays the list out so that real row views can be clicked. The expected distance orders
 * match distances from the map centre stored before each test, and the singletons are reset after
 * each test.
 */
package com.miberen.mapapp.lists

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.model.RouteInfo
import app.routes.RouteRepository
import app.routes.TrackFileExporter
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.R
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.WaypointListFragmentActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.model.WayPoint
import data.WayPointManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ListsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test; declaring the tracking service unbindable makes any bind to that
     * component fail instead of reaching a service.
     */
    @Before
    fun mapCentre() {
        // no tracking service runs here
        shadowOf(app).declareComponentUnbindable(android.content.ComponentName(app, "com.miberen.mapapp.TrackingService"))
        // the map was left at 46.0, 8.0 (microdegrees, as the map screen keeps it)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("map.lat", 46_000_000).putInt("map.lon", 8_000_000).commit()
    }

    @After
    fun clear() {
        // Resets the shared instances so nothing from this test's stores is handed to the next
        // test, which runs with a new application.
        WayPointManager.clearInstance()
        RouteRepository.clearInstance()
        TrackFileExporter.clearInstance()
        IntentTargetResolver[app].release()
    }

    /**
     * Reads the adapter's current items, in display order, as names; any item that is not a
     * MapItem fails with a cast error.
     */
    private fun names(list: RecyclerView) = (list.adapter as SelectableListAdapter<*, *>).items.map { (it as MapItem).name }

    private fun row(list: RecyclerView, i: Int): View {
        // Robolectric does not lay views out by itself, so the list is measured and laid out at
        // 480 by 1600 pixels; without this no view holders are bound, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Three waypoints: "Bravo" oldest and nearest the map centre, "Alpha" newest and farthest. */
    private fun storeWaypoints(): List<Long> {
        // The ids come back in insertion order, so ids[0] is Charlie, ids[1] Alpha and ids[2]
        // Bravo; from the 46.0, 8.0 centre, Bravo lies 0.01°, Charlie 0.1° and Alpha 0.5° of
        // latitude away.
        val store = WayPointManager.getInstance(app)
        return listOf(
            WayPoint("Charlie", 46.1, 8.0, 2000L),
            WayPoint("Alpha", 46.5, 8.0, 3000L),
            WayPoint("Bravo", 46.01, 8.0, 1000L)
        ).map { store.insertWayPoint(it, false) }
    }

    @Test
    fun waypointListSortsByDateNameAndDistance() {
        storeWaypoints()
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        waitUntil { act.recyclerView.adapter != null }
        // The opening order is newest first by the third constructor value: Alpha 3000, Charlie
        // 2000, Bravo 1000.
        assertEquals(listOf("Alpha", "Charlie", "Bravo"), names(act.recyclerView))

        // After item 131 the expected order is alphabetical; after item 132 it is nearest first:
        // Bravo at 0.01°, Charlie at 0.1°, Alpha at 0.5°.
        shadowOf(act).clickMenuItem(131)
        assertEquals(listOf("Alpha", "Bravo", "Charlie"), names(act.recyclerView))
        shadowOf(act).clickMenuItem(132)
        assertEquals(listOf("Bravo", "Charlie", "Alpha"), names(act.recyclerView))
    }

    @Test
    fun routeListSortsByDateNameDistanceAndLength() {
        val repo = RouteRepository.getInstance(app)
        // Stores a route from lat, lon pairs, then overwrites its time column so the date order
        // does not depend on when insertRoute ran.
        fun route(name: String, time: Long, vararg pts: Double): Long {
            val id = repo.insertRoute(RouteInfo(-1, name), pts.toList().chunked(2).map { AGeoPoint(it[0], it[1]) })
            repo.updateRow(id, android.content.ContentValues().apply { put("time", time) })
            return id
        }
        // By time: East 3000, Home 2000, North 1000. From the centre, Home starts on it, East lies
        // 0.5° of longitude away (about 39 km at 46°) and North 0.5° of latitude away (about 56
        // km). Lengths: East 0.01° of longitude (about 0.8 km), North 0.1° of latitude (about 11
        // km), Home 0.3° (about 33 km).
        route("North", 1000L, 46.5, 8.0, 46.6, 8.0)
        route("East", 3000L, 46.0, 8.5, 46.0, 8.51)
        route("Home", 2000L, 46.0, 8.0, 46.3, 8.0)

        val act = Robolectric.buildActivity(RouteListActivity::class.java).setup().get()
        waitUntil { act.recyclerView.adapter != null }
        // Newest first; item 131 gives the alphabetical order, which here is the same list; item
        // 132 gives nearest first; item 135 gives shortest first.
        assertEquals(listOf("East", "Home", "North"), names(act.recyclerView))
        shadowOf(act).clickMenuItem(131)
        assertEquals(listOf("East", "Home", "North"), names(act.recyclerView))
        shadowOf(act).clickMenuItem(132)
        assertEquals(listOf("Home", "East", "North"), names(act.recyclerView))
        shadowOf(act).clickMenuItem(135)
        assertEquals(listOf("East", "North", "Home"), names(act.recyclerView))
    }

    @Test
    fun aRouteRowReusedForAFolderNoLongerShowsTheRoutesLengthAndPoints() {
        val repo = RouteRepository.getInstance(app)
        repo.insertRoute(RouteInfo(-1, "Home"), listOf(AGeoPoint(46.0, 8.0), AGeoPoint(46.3, 8.0)))
        repo.createRoute(app, "Trips")
        val act = Robolectric.buildActivity(RouteListActivity::class.java).setup().get()
        // The folder is created by a separate call, so the wait also needs both items in the
        // adapter.
        waitUntil { act.recyclerView.adapter != null && names(act.recyclerView).size == 2 }
        val names = names(act.recyclerView)
        @Suppress("UNCHECKED_CAST")
        val adapter = act.recyclerView.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // One holder is bound first to the route row and then to the folder row, as RecyclerView
        // does when it recycles a view; the folder binding has to hide the details, point count
        // and distance that the route binding filled in.
        val holder = adapter.createViewHolder(act.recyclerView, 0)
        adapter.bindViewHolder(holder, names.indexOf("Home"))
        adapter.bindViewHolder(holder, names.indexOf("Trips"))
        val shown = listOf(R.id.tv_details, R.id.tv_points, R.id.tv_distance).map { holder.itemView.findViewById<View>(it).visibility }
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), shown)
    }

    @Test
    fun importOfTheRouteListStoresAGpxTrackAndAWaypointFileAsRoutes() {
        // A three-point track that runs 0.05° north and then 0.1° east.
        val gpx = File(app.cacheDir, "Ridge.gpx").apply {
            writeText("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg><trkpt lat=\"46.0\" lon=\"7.0\"/>" +
                "<trkpt lat=\"46.05\" lon=\"7.0\"/><trkpt lat=\"46.05\" lon=\"7.1\"/></trkseg></trk></gpx>")
        }
        val wpIds = storeWaypoints().toLongArray()
        // listFiles exports the three stored waypoints, and the test expects exactly one file.
        val wpFile = TrackFileExporter.getInstance(app).listFiles(wpIds)!!.single()
        val repo = RouteRepository.getInstance(app)
        val act = Robolectric.buildActivity(RouteListActivity::class.java).setup().get()
        // Each import goes through item 137, which must launch an ACTION_OPEN_DOCUMENT picker; the
        // shadow then hands back a result holding the file's URI, as the system would.
        for (file in listOf(gpx, wpFile)) {
            shadowOf(act).clickMenuItem(137)
            val pick = shadowOf(act).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
            shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // named after the files; the track simplified, its full points kept as contour
        waitUntil { names(act.recyclerView).sorted() == listOf("Ridge (DP)", "waypoints") }
        // The two imports finish in the background in no fixed order, hence the sorted compare
        // above; the contour keeps all 3 points from the file.
        val ridge = repo.queryRoutes("name=?", arrayOf("Ridge (DP)"), null, null).single()
        assertEquals(3, repo.getContourPoints(ridge.id)!!.size)
        // the waypoints are the route points, under their names
        val wpRoute = repo.queryRoutes("name=?", arrayOf("waypoints"), null, null).single()
        // Each route point carries its waypoint's name under the "label" data key, in the order
        // that getWayPoints returns them.
        assertEquals(WayPointManager.getInstance(app).getWayPoints(wpIds).map { it.name }, repo.getRoutePoints(wpRoute.id)!!.map { it.getData("label") })
    }

    @Test
    fun selectingTwoWaypointsAndDeletingRemovesThem() {
        val ids = storeWaypoints()
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        waitUntil { act.recyclerView.adapter != null }
        // A long click starts selection on row 0 (Alpha, the newest) and a plain click then adds
        // row 1 (Charlie); the action mode title counts the selection.
        row(act.recyclerView, 0).performLongClick()
        row(act.recyclerView, 1).performClick()
        assertEquals("2 waypoints", act.actionMode!!.title)

        // Item 1 of the action mode menu deletes the selection, which leaves only Bravo, the third
        // id stored.
        act.actionMode!!.menu.performIdentifierAction(1, 0)
        waitUntil { names(act.recyclerView).size == 1 }
        assertEquals(listOf("Bravo"), names(act.recyclerView))
        assertEquals(listOf(ids[2]), WayPointManager.getInstance(app).getWayPoints().map { it.id })
    }

    @Test
    fun renameRefusesAnEmptyName() {
        val ids = storeWaypoints()
        val act = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        waitUntil { act.recyclerView.adapter != null }
        row(act.recyclerView, 0).performLongClick()
        // Row 0 is Alpha, stored as ids[1]; item 3 opens the rename dialog, which idleMainLooper
        // lets appear.
        act.actionMode!!.menu.performIdentifierAction(3, 0)
        ShadowLooper.idleMainLooper()

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.text_field_1)
        assertEquals("Alpha", name.text.toString())
        // A name that is only a space is refused like an empty one: the dialog stays open and the
        // stored name is unchanged.
        name.setText(" ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertEquals("Alpha", WayPointManager.getInstance(app).getWayPoint(ids[1])!!.name)

        name.setText("Alpine hut")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Alpine hut", WayPointManager.getInstance(app).getWayPoint(ids[1])!!.name)
    }

    @Test
    fun pickingWaypointsReturnsTheirIds() {
        val ids = storeWaypoints()
        val act = Robolectric.buildActivity(WaypointListFragmentActivity::class.java).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.adapter != null }
        // Rows 0 and 2 are Alpha and Bravo, that is ids[1] and ids[2]; menu item 1 finishes the
        // screen with their ids in the wps_ids extra, and both sides are sorted so that only
        // membership counts.
        row(list, 0).performLongClick()
        row(list, 2).performClick()
        shadowOf(act).clickMenuItem(1)

        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertEquals(listOf(ids[1], ids[2]).sorted(), shadowOf(act).resultIntent.getLongArrayExtra("wps_ids")!!.toList().sorted())
    }
}

/** Lets work in the background finish and be handed to the main thread (also for the waypoint screens' tests). */
internal fun waitUntil(cond: () -> Boolean) {
    // Polls for up to 5 seconds, sleeping 10 ms between checks and draining the main looper each
    // time so results posted from background threads are delivered; the final assertTrue fails the
    // test if the condition never held.
    val end = System.currentTimeMillis() + 5000
    while (!cond() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        ShadowLooper.idleMainLooper()
    }
    assertTrue(cond())
}
