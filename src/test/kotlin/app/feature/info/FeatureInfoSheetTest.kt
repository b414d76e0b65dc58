/*
 * Runs TileMapActivity under Robolectric, taps the map and follows the bottom sheet
 * FeatureInfoFragment through to its save button. The point is read with pixelToGeo before the
 * tap, so the expected coordinates match the tapped pixel. The main looper is advanced by hand so
 * that the single-tap detection fires. clear() releases the singletons the activity touches, so no
 * state carries into other tests.
 */
package app.feature.info

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.preference.PreferenceManager
import java.time.Duration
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

/**
 * The fixed screen size in the qualifiers keeps the tapped pixel 120, 200 inside the map view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h640dp")
class FeatureInfoSheetTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun clear() {
        // The singleton managers keep state across tests in the same process; clearing them after
        // each test gives the next one fresh instances.
        LayerManager.clearInstance()
        WayPointManager.clearInstance()
        SearchManager.clearInstance()
        IntentTargetResolver[app].release()
    }

    /**
     * With "mrkr.lng_clck" set, a point tapped on the map screen gets its sheet with its
     * coordinates; saving opens the add-waypoint screen with that point and a unique name, and
     * closes the sheet.
     */
    @Test
    fun tappedPointSheetSavesWaypoint() {
        // commit rather than apply, so the setting is stored before the activity is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.lng_clck", true).commit()
        val activity = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
        val map = activity.mapView
        // The geographic point under the pixel the tap will hit, taken before the tap.
        val gp = map.pixelToGeo(120f, 200f, AGeoPoint())
        val t = SystemClock.uptimeMillis()
        // Down and up 50 ms apart at the same spot form a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120f, 200f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 120f, 200f, 0))
        // a single tap is told once no second tap follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val sheet = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as FeatureInfoFragment

        // Formatted with the default coordinate preferences, as the sheet is expected to format
        // it.
        val coords = CoordFormatter.fromDefaultPrefs(activity).formatPoint(gp)
        assertEquals(coords, sheet.requireView().findViewById<TextView>(R.id.tv_coords).text.toString())
        // A point without a name shows its coordinates as its name too.
        assertEquals(coords, sheet.requireView().findViewById<TextView>(R.id.tv_name).text.toString())

        sheet.requireView().findViewById<TextView>(R.id.bt_save).performClick()
        // Robolectric records the started activities instead of launching them.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AddWaypointFromMapActivity::class.java.name, started.component?.className)
        @Suppress("DEPRECATION")
        val wp = started.getParcelableExtra<WayPoint>("wp")!!
        assertEquals(gp.latitude, wp.latitude, 1e-9)
        assertEquals(gp.longitude, wp.longitude, 1e-9)
        // The waypoint's name is the unique name the manager builds from the waypoint label.
        assertEquals(WayPointManager.getInstance(app).createUniqueName(app.getString(R.string.waypoint)), wp.name)
        // Runs the pending removal of the sheet, so the lookup below finds it gone.
        activity.supportFragmentManager.executePendingTransactions()
        assertNull(activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag"))
    }
}
