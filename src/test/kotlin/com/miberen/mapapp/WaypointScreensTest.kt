/*
 * Tests the waypoint screens on a WayPointManager store filled per test. The details activity
 * shows and edits a stored waypoint and writes back its switches, the icon editor stores the
 * picked index, and the add-from-coordinates screen refuses a waypoint once the free limit is
 * reached. Each activity is opened with the id of a waypoint inserted just before, and writes that
 * land in the background are awaited with waitUntil. clear resets the store singleton and releases
 * the resolver for the app after each test.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.lists.waitUntil
import com.miberen.mapapp.model.WayPoint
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WaypointScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun clear() {
        WayPointManager.clearInstance()
        IntentTargetResolver[app].release()
    }

    @Test
    fun detailsShowTheWaypointAndSaveAnEdit() {
        val store = WayPointManager.getInstance(app)
        val id = store.insertWayPoint(WayPoint("Hut", 46.5, 7.9, 2100.0, 1000L), false)
        val act = Robolectric.buildActivity(WaypointDetailsActivity::class.java, Intent(app, WaypointDetailsActivity::class.java).putExtra("wp.id", id))
            .setup().get()
        val name = act.findViewById<TextView>(R.id.tv_name)
        assertEquals("Hut", name.text.toString())
        // Latitude and longitude with four decimals and hemisphere letters; altitude in whole
        // metres.
        assertEquals("46.5000° N, 7.9000° E", act.findViewById<TextView>(R.id.tv_pos).text.toString())
        assertEquals("2100 m", act.findViewById<TextView>(R.id.tv_alt).text.toString())

        name.performClick()
        ShadowLooper.idleMainLooper()
        val editor = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        editor.findViewById<EditText>(R.id.et_name).setText("Old hut")
        // The edit is written at once: store and label show the new name without idling.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Old hut", store.getWayPoint(id)!!.name)
        assertEquals("Old hut", name.text.toString())

        // a favourite set after the edit keeps it
        act.findViewById<SwitchCompat>(R.id.sw_fav).performClick()
        // The switch's write lands in the background, so waitUntil polls until visited is true.
        waitUntil { store.getWayPoint(id)!!.visited }
        // The favourite write keeps the edited name and does not restore the one read before the
        // edit.
        assertEquals("Old hut", store.getWayPoint(id)!!.name)
    }

    @Test
    fun theDetailsPinAWaypointWhenTenOthersAreStored() {
        val store = WayPointManager.getInstance(app)
        // Ten other waypoints plus this one make eleven stored before the switch is pressed.
        repeat(10) { store.insertWayPoint(WayPoint("wp $it", 46.0, 8.0, 1000L), false) }
        val id = store.insertWayPoint(WayPoint("Hut", 46.5, 7.9, 1000L), false)
        val act = Robolectric.buildActivity(WaypointDetailsActivity::class.java, Intent(app, WaypointDetailsActivity::class.java).putExtra("wp.id", id))
            .setup().get()
        act.findViewById<SwitchCompat>(R.id.sw_pinned).performClick()
        waitUntil { store.getWayPoint(id)!!.readOnly }
    }

    @Test
    fun anIconPickedInTheEditorIsStoredWithTheWaypoint() {
        val store = WayPointManager.getInstance(app)
        val id = store.insertWayPoint(WayPoint("Hut", 46.5, 7.9, 1000L), false)
        val editor = Robolectric.buildActivity(EditWaypointActivity::class.java, Intent(app, EditWaypointActivity::class.java).putExtra("wpId", id))
            .setup().get()
        // The icon at adapter position 3 is clicked, and save stores that position as the index.
        editor.findViewById<RecyclerView>(R.id.rv_icons).findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        editor.findViewById<Button>(R.id.bt_save).performClick()
        assertEquals(3, store.getWayPoint(id)!!.index)
    }

    @Test
    fun addingAWaypointStopsAtTheFreeLimit() {
        // Binding to TrackingService fails here, so these screens run without the service.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, "com.miberen.mapapp.TrackingService"))
        val store = WayPointManager.getInstance(app)
        // Fills the store exactly up to the free limit.
        repeat(WaypointLimit.FREE_WAYPOINTS.toInt()) { store.insertWayPoint(WayPoint("wp $it", 46.0, 8.0, 1000L), false) }
        val list = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        // Menu item 100 starts the add screen, which is built from the intent the shadow recorded.
        shadowOf(list).clickMenuItem(100)
        val add = Robolectric.buildActivity(AddWaypointFromCoordinatesActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        add.findViewById<EditText>(R.id.et_name).setText("One more")
        add.findViewById<EditText>(R.id.et_lat).setText("46.2")
        add.findViewById<EditText>(R.id.et_lon).setText("8.1")
        add.findViewById<Button>(R.id.bt_save).performClick()

        val prompt = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(StringIds.freeVersionLimitReached), shadowOf(prompt).message.toString())
        // The refused waypoint is not stored: the count stays at the limit.
        assertEquals(WaypointLimit.FREE_WAYPOINTS, store.countWayPoints())

        // the upgrade asks the billing, which offers nothing to buy: the limit stays
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // With nothing to buy, the billing error is shown as a toast.
        assertEquals(app.getString(res.CommonStrings.billing_error), ShadowToast.getTextOfLatestToast())
        assertTrue(WaypointLimit.isReached(app))
    }
}
