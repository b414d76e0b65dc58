/*
 * Drives the route point list and route details screens against a RouteRepository seeded in each
 * test and reset by clear(). Points are moved by synthetic drags, and menu items are used for
 * undo, redo, sort and save. Each test then compares the list order, the shown route length and
 * the points in storage. The expected length comes from the same GeoCalculator and UnitFormatter
 * applied to the stored points in the expected order, so the shown text must match exactly.
 * Because the length is computed by a task that posts its result, the main looper is idled, the
 * test sleeps, and the looper is idled again before the length text is read.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.core.view.children
import app.coords.GeoCalculator
import app.coords.UnitFormatter
import app.model.RouteInfo
import app.routes.RouteRepository
import com.miberen.mapapp.model.AGeoPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class RoutePointsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun clear() {
        RouteRepository.clearInstance()
    }

    /**
     * The label travels as point data; labels() reads it back, so points are identified by label,
     * not by coordinates.
     */
    private fun point(lat: Double, lon: Double, label: String) = AGeoPoint(lat, lon).apply { putData("label", label) }

    /**
     * Stores three points labelled A, B, C in that order and returns the new route's id, which the
     * tests pass to the activity as route_id.
     */
    private fun storeRoute(): Long = RouteRepository.getInstance(app).insertRoute(
        RouteInfo(-1, "Tour"), listOf(point(46.90, 7.40, "A"), point(46.95, 7.45, "B"), point(47.00, 7.40, "C"))
    )

    /**
     * Reads the adapter, not the child views, so the order is checked even for rows not laid out.
     */
    private fun labels(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as AGeoPoint).getData("label") }

    /**
     * Simulates a drag as a down on the centre of row from and an up on the centre of row to, 100
     * ms later, with no move events in between. getChildAt indexes laid-out children, so both rows
     * must be on screen.
     */
    private fun drag(list: ListView, from: Int, to: Int) {
        val down = SystemClock.uptimeMillis()
        val y0 = list.getChildAt(from).let { (it.top + it.bottom) / 2f }
        val y1 = list.getChildAt(to).let { (it.top + it.bottom) / 2f }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, y0, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 5f, y1, 0))
    }

    @Test
    fun pointsMovedUndoneRedoneAndSaved() {
        val id = storeRoute()
        val controller = Robolectric.buildActivity(
            P2PRoutePointListActivity::class.java,
            Intent(app, P2PRoutePointListActivity::class.java).putExtra("route_id", id)
        ).setup()
        val activity = controller.get()
        val list = activity.findViewById<ListView>(android.R.id.list)
        assertEquals("Tour", activity.findViewById<TextView>(ResourceIds.routeName).text.toString())
        assertEquals(listOf("A", "B", "C"), labels(list))

        // Dropping the first row on the last moves A to the end: A, B, C becomes B, C, A.
        drag(list, 0, 2)
        assertEquals(listOf("B", "C", "A"), labels(list))
        // Storage still holds A, B, C because nothing is saved yet, so indices 1, 2, 0 rebuild the
        // order the list now shows.
        val moved = RouteRepository.getInstance(app).getRoutePoints(id)!!.let { listOf(it[1], it[2], it[0]) }
        val length = UnitFormatter.formatDistanceDefault(GeoCalculator().pathLength(moved), null).format(app)
        // Idle, wait, idle: the length task needs time to finish and post, and its posted result
        // needs a second idle to run.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.routeLengthFormat, length), activity.findViewById<TextView>(ResourceIds.routeLength).text.toString())

        assertTrue(shadowOf(activity).clickMenuItem(2)) // undo
        assertEquals(listOf("A", "B", "C"), labels(list))
        assertTrue(shadowOf(activity).clickMenuItem(3)) // redo
        assertEquals(listOf("B", "C", "A"), labels(list))

        // the save item shows in the action bar
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Clicks the view the action bar shows rather than using clickMenuItem, so the save goes
        // through the visible item. Saving must write B, C, A and finish the screen.
        barItem(activity.window.decorView, 1609).performClick()
        assertEquals(listOf("B", "C", "A"), RouteRepository.getInstance(app).getRoutePoints(id)!!.map { it.getData("label") })
        assertTrue(activity.isFinishing)
    }

    /** Lets the length task of the point list finish and post its result. */
    private fun settle() {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun sortingThePointsShowsTheNewLength() {
        // Stored order is A, C, B; after sorting the expected order is A, B, C, which is why the
        // expected length uses indices 0, 2, 1 of the stored list.
        val id = RouteRepository.getInstance(app).insertRoute(
            RouteInfo(-1, "Tour"), listOf(point(46.90, 7.40, "A"), point(47.00, 7.40, "C"), point(46.95, 7.45, "B")))
        val activity = Robolectric.buildActivity(
            P2PRoutePointListActivity::class.java,
            Intent(app, P2PRoutePointListActivity::class.java).putExtra("route_id", id)
        ).setup().get()
        // Lets the length of the initial order post first, so the text read later comes from the
        // sort.
        settle()

        assertTrue(shadowOf(activity).clickMenuItem(4)) // sort
        val sorted = RouteRepository.getInstance(app).getRoutePoints(id)!!.let { listOf(it[0], it[2], it[1]) }
        val length = UnitFormatter.formatDistanceDefault(GeoCalculator().pathLength(sorted), null).format(app)
        settle()
        assertEquals(app.getString(R.string.routeLengthFormat, length), activity.findViewById<TextView>(ResourceIds.routeLength).text.toString())
    }

    @Test
    fun unsavedChangesAreConfirmedBeforeLeaving() {
        val id = storeRoute()
        val activity = Robolectric.buildActivity(
            P2PRoutePointListActivity::class.java,
            Intent(app, P2PRoutePointListActivity::class.java).putExtra("route_id", id)
        ).setup().get()
        // Dropping the last row on the first gives C, A, B, an unsaved change.
        drag(activity.findViewById(android.R.id.list), 2, 0)

        // With unsaved changes, back must not finish the screen but show the confirm dialog tagged
        // "dialog".
        activity.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(!activity.isFinishing)
        // the confirm dialog's negative button discards the changes
        val dlg = activity.supportFragmentManager.findFragmentByTag("dialog") as app.dialog.ConfirmDialogFragment
        (dlg.dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // Discarding leaves storage at the original A, B, C.
        assertEquals(listOf("A", "B", "C"), RouteRepository.getInstance(app).getRoutePoints(id)!!.map { it.getData("label") })
    }

    @Test
    fun aRefusedSpeedStaysInItsDialogWithTheError() {
        // The details screen takes an array of route ids under routeIds; a single stored route is
        // passed.
        val intent = Intent(app, P2PRouteDetailsFragmentActivity::class.java).putExtra("routeIds", longArrayOf(storeRoute()))
        val activity = Robolectric.buildActivity(P2PRouteDetailsFragmentActivity::class.java, intent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (activity.findViewById<View>(R.id.tv_et0_label).parent as View).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val field = dialog.findViewById<EditText>(ResourceIds.editText)
        // Zero is refused. The positive button must keep the dialog open and put the message on
        // the field's error.
        field.setText("0")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(widget.R.string.value_must_be_positive), field.error.toString())
    }

    /** The item [id] of the action bar under [root], as the screen shows it. */
    private fun barItem(root: View, id: Int): View {
        // Depth-first sequence of the view and all its descendants. single() fails unless exactly
        // one ActionMenuItemView carries the id, so an item moved to the overflow menu would not
        // be found.
        fun all(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.children?.flatMap { all(it) } ?: emptySequence())
        return all(root).filterIsInstance<ActionMenuItemView>().single { it.itemData.itemId == id }
    }

    @Test
    fun routeListLoaderQueriesTheStore() {
        storeRoute()
        RouteRepository.getInstance(app).insertRoute(RouteInfo(-1, "Walk"), listOf(point(46.0, 7.0, "X"), point(46.1, 7.1, "Y")))
        // Loader arguments: wc is the where clause, wa its arguments and ob the order. "W%"
        // matches Walk but not Tour.
        val params = Bundle().apply {
            putString("wc", "name LIKE ?")
            putStringArray("wa", arrayOf("W%"))
            putString("ob", "name")
        }
        // loadInBackground is called directly on the test thread; every item is cast to RouteInfo
        // to read its name.
        val found = ResultsLoader(app, params).loadInBackground()!!.map { (it as RouteInfo).name }
        assertEquals(listOf("Walk"), found)
    }
}
