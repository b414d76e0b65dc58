/*
 * Changes settings through the preference screen as a user would, then checks that an already open
 * map screen follows. The map is drawn into a bitmap with native graphics at a fixed 400 by 640 dp
 * size, and pixels are counted. The grid test counts strongly red pixels before and after turning
 * on a grid with a red line colour. The units test compares the scale bar length and the distance
 * unit in the tapped-point sheet. clear() resets LayerManager and releases the resolver, so each
 * test starts a fresh map.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.prefs.V11AppPreferenceActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The app's settings screen as the map screen follows it: the grid and the units. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun clear() {
        LayerManager.clearInstance()
        IntentTargetResolver[app].release()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles after setup, so layout and posted start-up work have run before the first draw.
     */
    private fun mapScreen() = Robolectric.buildActivity(TileMapActivity::class.java).setup().get().also { idle() }

    /**
     * The settings activity hosts exactly one fragment, the preference fragment; single() fails
     * otherwise.
     */
    private fun settings() = Robolectric.buildActivity(V11AppPreferenceActivity::class.java).setup().get()
        .supportFragmentManager.fragments.single() as PreferenceFragmentCompat

    /** Picks [value] of the list preference [key] in its dialog, as the user does. */
    private fun pick(settings: PreferenceFragmentCompat, key: String, value: String) {
        val pref = settings.findPreference<ListPreference>(key)!!
        pref.performClick()
        idle()
        // The list preference's dialog is the only DialogFragment in the fragment's manager after
        // the click.
        val dialog = settings.parentFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        val i = pref.findIndexOfValue(value)
        // Clicks the row view the adapter builds for the value's index, as a tap would. A value
        // that is not an entry gives index -1 and the lookup fails.
        dialog.listView.performItemClick(dialog.listView.adapter.getView(i, null, dialog.listView), i, i.toLong())
        idle()
    }

    private fun draw(map: ScreenTileMapView2) =
        Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888).also { map.draw(Canvas(it)) }

    /**
     * Number of pixels in the whole bitmap for which test is true.
     */
    private fun Bitmap.count(test: (Int) -> Boolean) = (0 until height).sumOf { y -> (0 until width).count { x -> test(getPixel(x, y)) } }

    /** The longest dark row of pixels near the bottom of the map: the scale bar. */
    private fun barLength(b: Bitmap) = (b.height - 40 until b.height).maxOf { y ->
        var run = 0
        (0 until b.width).maxOf { x -> if (Color.red(b.getPixel(x, y)) < 40 && Color.blue(b.getPixel(x, y)) < 40) ++run else { run = 0; 0 } }
    }

    @Test
    fun theGridTurnedOnInTheSettingsIsDrawn() {
        val map = mapScreen().mapView
        // Red above 180 with green and blue below 100 matches the chosen line colour; the default
        // map must have none.
        val red = { b: Bitmap -> b.count { Color.red(it) > 180 && Color.green(it) < 100 && Color.blue(it) < 100 } }
        assertEquals(0, red(draw(map)))

        val settings = settings()
        pick(settings, "pref_gridoverlay_line_color", "#ffd32f2f")
        // The click toggles the checkbox on, and the map must then draw more than 100 such pixels.
        settings.findPreference<CheckBoxPreference>("cb_gridoverlay_enabled")!!.performClick()
        assertTrue(red(draw(map)) > 100)
    }

    @Test
    fun imperialUnitsShowInTheScaleBarAndTheTappedPointSheet() {
        // GPS is enabled with a last known location, so the tapped point's sheet has a position to
        // measure from.
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.37; longitude = 8.54 })
        // Written with commit() before the map screen starts, so the screen reads it at creation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.lng_clck", true).commit()
        val activity = mapScreen()
        // Bar length with the default units, kept to compare after the switch.
        val metric = barLength(draw(activity.mapView))

        // Picks the unit entry the checks below expect to give miles.
        pick(settings(), "list_unit_type", "2")
        val imperial = barLength(draw(activity.mapView))
        // Both runs must find a real bar, and its length must change with the units.
        assertTrue(metric > 20 && imperial > 20)
        assertNotEquals(metric, imperial)

        // the tapped point's distance from the last known location, about 70 km
        val t = SystemClock.uptimeMillis()
        // A tap at (120, 200), with down and up 50 ms apart. idleFor advances the clock one
        // second, so delayed tap handling runs and the sheet appears.
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120f, 200f, 0))
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 120f, 200f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val sheet = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")!!
        val distance = sheet.requireView().findViewById<TextView>(R.id.tv_distance).text.toString()
        assertTrue(distance, distance.endsWith(" mi"))
    }
}
