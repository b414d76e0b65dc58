/*
 * Robolectric tests of the track list screen, run against a local tile server stub and one stored
 * three-point track named Walk. pickAction builds the list, checks the row's texts, taps the row
 * and picks one entry of the resulting dialog by index. The tests use index 0 to show the track on
 * the map, 1 to edit it, 2 to export it and 3 to cache tiles along it. Loading, export and
 * downloads finish asynchronously, so waitFor drains the main looper until a condition holds or 30
 * seconds pass. Native graphics mode and the fixed screen size let the map test read real pixels
 * from a drawn layer.
 */
package com.miberen.mapapp.lists

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.coords.UnitFormatter
import app.dialog.ExportDialog
import app.dialog.TrackEditDialog
import app.export.GpxParser
import app.export.TrackRecorder
import app.routes.TrackManager
import com.miberen.mapapp.HostSettings
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.R
import com.miberen.mapapp.TileCacheDownloadDialog
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.lrt.LongRunningTaskService
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.manager.LayerManager
import geom.PixelPoint
import com.miberen.mapapp.model.TrackInfo
import com.miberen.mapapp.stubs.TileServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.File

/** The track list and the actions of its rows: show on the map, edit, export, cache along. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
class TrackListTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new stub server starts with each test instance and is stopped in tearDown.
     */
    private val stub = TileServerStub().start()
    /**
     * Latitude, longitude pairs of the stored track, used again to check the drawing and the
     * exported file.
     */
    private val line = listOf(46.93 to 7.40, 46.962 to 7.471, 46.941 to 7.528)
    private var trackId = -1L

    @Before
    fun setUp() {
        // Points the map's server key at the stub and sets zoom 10, committed before
        // HostSettings.init is called.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("server.wmts.geo.admin.ch", stub.baseUrl).putInt("map.zoom", 10).commit()
        HostSettings.init(app)
        shadowOf(app).declareComponentUnbindable(ComponentName(app, "com.miberen.mapapp.TrackingService"))
        val tracks = TrackManager.getInstance(app)
        // The points are 60 s apart (times 0, 60000 and 120000 ms), which gives the 120000 ms
        // duration the row must show.
        line.forEachIndexed { i, (lat, lon) ->
            tracks.addTrackPoint(Location("gps").apply { latitude = lat; longitude = lon; time = 60_000L * i }, 0f, 0f, null)
        }
        // saveTrack returns a nullable id; the !! fails setUp if saving gave none.
        trackId = tracks.saveTrack("Walk", "Along the river", "Hiking")!!
    }

    @After
    fun tearDown() {
        stub.stop()
        TrackManager.clearInstance()
        LayerManager.clearInstance()
        BulkDownloadManager.clearInstance()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Like waitUntil, but with a 30 s limit, a 20 ms pause and a message naming what never
     * arrived.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(what, cond())
    }

    private fun list(activity: TrackListActivity) = activity.findViewById<ListView>(R.id.track_list)

    /** The list screen with the stored track in its row; its action [action] picked. */
    private fun pickAction(action: Int): TrackListActivity {
        val activity = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()
        val list = list(activity)
        waitFor("the row") { list.adapter?.count == 1 }
        // A null convertView makes the adapter build a fresh row for the checks.
        val row = list.adapter.getView(0, null, list)
        assertEquals(listOf("Walk", "Along the river", "Hiking", UnitFormatter.formatElapsedTimeText(120_000)),
            listOf(R.id.name, R.id.desc, R.id.activity, R.id.duration).map { row.findViewById<TextView>(it).text.toString() })
        // Tapping the row with the track's id opens the action dialog; the chosen item is clicked
        // in the latest dialog, and the looper is idled so the action starts.
        list.performItemClick(row, 0, trackId)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action)
        idle()
        return activity
    }

    @Test
    fun thumbnailLeavesTheTapToTheRow() {
        val activity = Robolectric.buildActivity(TrackListActivity::class.java).setup().get()
        val list = list(activity)
        waitFor("the row") { list.adapter?.count == 1 }
        // The thumbnail must not be clickable, or it would take taps meant for the row.
        assertFalse(list.adapter.getView(0, null, list).findViewById<ImageView>(R.id.icon).isClickable)
    }

    @Test
    fun showOnTheMapDrawsTheTrackInItsColour() {
        // The map screen is built from the intent that the list started.
        val intent = shadowOf(pickAction(0)).nextStartedActivity
        val map = Robolectric.buildActivity(TileMapActivity::class.java, intent).setup().get().mapView
        idle()
        val layer = map.mapOverlays.filterIsInstance<TrackLayer2>().single()
        assertEquals(listOf(trackId), layer.trackIdList)
        // The layer is drawn into an offscreen bitmap the size of the map so that a pixel can be
        // read back; native graphics mode makes drawing produce real pixels.
        val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        layer.draw(Canvas(bitmap), map, MapLayer.DrawTarget.Screen, null)
        // halfway along the first leg
        val p = map.geoToScreen((line[0].first + line[1].first) / 2, (line[0].second + line[1].second) / 2, PixelPoint())
        // The midpoint 46.946, 7.4355 lies on the first leg; the expected colour is the one for
        // index 0, the first track.
        val colour = OverlayManager.trackColorFor(PreferenceManager.getDefaultSharedPreferences(app), app, 0)
        assertEquals(colour, bitmap.getPixel(p.x.toInt(), p.y.toInt()))
    }

    @Test
    fun editStoresNameActivityAndDescription() {
        val activity = pickAction(1)
        // The edit dialog is a fragment; its AlertDialog gives access to the fields and the
        // positive button.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<TrackEditDialog>().single().dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.etTrackName).setText("Evening walk")
        dialog.findViewById<EditText>(R.id.etTrackActivity).setText("Running")
        dialog.findViewById<EditText>(R.id.etTrackDesc).setText("Round the lake")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val info = TrackManager.getInstance(app).getTrackInfo(trackId)!!
        assertEquals(listOf("Evening walk", "Running", "Round the lake"), listOf(info.name, info.description, info.color))
        // The list reloads after the edit, so its first row eventually shows the new name.
        waitFor("the renamed row") { (list(activity).adapter.getItem(0) as TrackInfo).name == "Evening walk" }
    }

    @Test
    fun exportWritesAGpxFileThatReadsBackAsTheTrack() {
        val activity = pickAction(2)
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ExportDialog>().single().dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first one found is kept
        // through the elvis.
        waitFor("the shared file") { started = started ?: shadowOf(activity).nextStartedActivity; started != null }
        @Suppress("DEPRECATION")
        val uri = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uri.lastPathSegment!!.endsWith(".gpx"))
        // The file is read from cacheDir by the URI's last segment and parsed back into a
        // recorder.
        val read = TrackRecorder().also { r -> File(app.cacheDir, uri.lastPathSegment!!).inputStream().use { GpxParser().readStream(app, r, it, null) } }
        val track = read.getTracks().single()
        assertEquals(listOf("Walk", "Along the river", "Hiking"), listOf(track.info!!.name, track.info!!.color, track.info!!.description))
        // The coordinates must come back exactly as the three stored pairs, in one segment.
        assertEquals(line, track.segments.single().points!!.map { it.latitude to it.longitude })
    }

    @Test
    fun cacheAlongStoresTheTilesOfTheMapsBaseMap() {
        // The service is created directly and registered so that bindService calls for it receive
        // its binder during this test.
        val service = Robolectric.buildService(LongRunningTaskService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, LongRunningTaskService::class.java), ComponentName(app, LongRunningTaskService::class.java), service.onBind(Intent())
        )
        val activity = pickAction(3)
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<TileCacheDownloadDialog>().single().dialog as AlertDialog
        val base = LayerManager.getInstance(app).getBaseLayerId()
        // The layer spinner must start on the base layer.
        assertEquals(base, (dialog.findViewById<Spinner>(R.id.sp_layer).selectedItem as LayerManager.LayerInfo).id)
        // The positive button stays disabled until the tile estimate is ready.
        waitFor("the estimate") { dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val manager = BulkDownloadManager.getInstance(app)
        // Waits for exactly one cached map with at least one tile downloaded from the stub.
        waitFor("the cached map") { manager.getCachedMaps().singleOrNull()?.numDownloaded?.let { it > 0 } == true }
        val info = manager.getCachedMaps().single()
        assertEquals(listOf("track_min", trackId, "Walk", base), listOf(info.type, info.itemId, info.name, info.layerId))
        // The same 10 as the map.zoom preference written in setUp.
        assertEquals(10, info.maxZoom)
    }
}
