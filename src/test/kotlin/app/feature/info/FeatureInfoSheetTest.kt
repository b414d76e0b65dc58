package app.feature.info

import android.os.Bundle
import android.widget.TextView
import app.routes.SearchManager
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import data.WayPointManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h640dp")
class FeatureInfoSheetTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun clear() {
        LayerManager.clearInstance()
        WayPointManager.clearInstance()
        SearchManager.clearInstance()
        IntentTargetResolver[app].release()
    }

    /**
     * A point tapped on the map screen gets its sheet (as MapTapController.showGeoPointSheet adds
     * it) with its coordinates; saving opens the add-waypoint screen with that point and a unique
     * name, and closes the sheet.
     */
    @Test
    fun tappedPointSheetSavesWaypoint() {
        val activity = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
        val gp = AGeoPoint(46.95, 7.45)
        val sheet = FeatureInfoFragment().apply { arguments = Bundle().apply { putParcelable("gp", gp) } }
        activity.supportFragmentManager.beginTransaction()
            .add(R.id.bottom_sheet_container, sheet, "bottom_sheet_frag").commitNow()

        val coords = CoordFormatter.fromDefaultPrefs(activity).formatPoint(gp)
        assertEquals(coords, sheet.requireView().findViewById<TextView>(R.id.tv_coords).text.toString())
        assertEquals(coords, sheet.requireView().findViewById<TextView>(R.id.tv_name).text.toString())

        sheet.requireView().findViewById<TextView>(R.id.bt_save).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AddWaypointFromMapActivity::class.java.name, started.component?.className)
        @Suppress("DEPRECATION")
        val wp = started.getParcelableExtra<WayPoint>("wp")!!
        assertEquals(46.95, wp.latitude, 1e-9)
        assertEquals(7.45, wp.longitude, 1e-9)
        assertEquals(WayPointManager.getInstance(app).createUniqueName(app.getString(R.string.waypoint)), wp.name)
        activity.supportFragmentManager.executePendingTransactions()
        assertNull(activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag"))
    }
}
