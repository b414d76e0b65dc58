/*
 * Runs the map screen against local stub servers, whose URLs are written to preferences and loaded
 * by HostSettings.init before the activity starts. One test points the WMS overlay at a stopped
 * stub and checks that failed tiles leave the base map's centre pixel unchanged. The other turns
 * the overlay on, long-presses a point and reads the feature info sheet. Tiles and answers arrive
 * from other threads, so drawUntilLoaded and the sheet wait both poll. Each poll sleeps briefly
 * and idles the main looper, up to a deadline.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import com.miberen.mapapp.model.AGeoPoint
import infosheet.PoiInfoFragment
import java.time.Duration
import androidx.preference.PreferenceManager
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.overlays.SwissWMSGeoOverlayBase
import com.miberen.mapapp.stubs.TileServerStub
import com.miberen.mapapp.stubs.WmsServerStub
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
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
class TiledOverlayTest {
    /**
     * Started on construction; JUnit makes a new instance per test method, so each test has its
     * own tile stub, stopped in stop().
     */
    private val stub = TileServerStub().start()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        stub.stop()
        LayerManager.clearInstance()
    }

    @Test
    fun anOverlayWhoseServerFailsLeavesTheBaseMapDrawn() {
        // Started and stopped only to get a URL where nothing listens any more.
        val down = WmsServerStub().start()
        val downUrl = down.baseUrl
        down.stop() // nothing answers there any more
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("server.wmts.geo.admin.ch", stub.baseUrl)
            .putString("server.wms.geo.admin.ch", downUrl).commit()
        // Must run after the preferences are committed, so it reads the stub URLs before the map
        // screen uses them.
        HostSettings.init(app)
        val activity = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
        val map = activity.mapView
        // Centre pixel of the base map alone, before the overlay is on.
        val center = drawUntilLoaded(map).getPixel(map.width / 2, map.height / 2)

        val info = LayerManager.getInstance(app).findLayerInfo(SwissWMSGeoOverlayBase.SwissSperrungenWanderwegOverlay::class.java.name)!!
        assertTrue(activity.toggleOverlay(info))
        val bitmap = drawUntilLoaded(map)
        // Tile failures must be recorded and the frame must miss tiles, yet the centre pixel must
        // equal the base map's.
        assertTrue(map.tileCache.failedCount > 0)
        assertTrue(map.lastFrame.tilesMissing > 0)
        assertEquals(center, bitmap.getPixel(map.width / 2, map.height / 2))
    }

    @Test
    fun aLongPressOnTheWmsOverlayShowsTheFeaturesOfThePoint() {
        val wms = WmsServerStub().start()
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server.wmts.geo.admin.ch", stub.baseUrl)
                .putString("server.wms.geo.admin.ch", wms.baseUrl).commit()
            HostSettings.init(app)
            // online: the query is made only then
            val cm = app.getSystemService(ConnectivityManager::class.java)
            // Gives the active network the internet capability; the existing comment below
            // explains why this is needed.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
            val activity = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
            val info = LayerManager.getInstance(app).findLayerInfo(SwissWMSGeoOverlayBase.SwissSperrungenWanderwegOverlay::class.java.name)!!
            assertTrue(activity.toggleOverlay(info))
            val map = activity.mapView
            // The geo point under pixel (120, 200), taken before the press, to compare with the
            // coordinates the sheet reports.
            val point = map.pixelToGeo(120f, 200f, AGeoPoint())

            // held past the long-press timeout; the server's answer comes back on the main thread
            val t = SystemClock.uptimeMillis()
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120f, 200f, 0))
            // Advances the looper clock one second with the finger still down, so the long press
            // fires before the up event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 120f, 200f, 0))
            // Waits up to 10 seconds of real time for the sheet. Each round sleeps 20 ms and idles
            // the looper, so the answer posted from the server thread can run.
            val end = System.currentTimeMillis() + 10000
            while (activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") == null && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            val sheet = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as PoiInfoFragment
            val lines = sheet.requireView().findViewById<TextView>(R.id.info_details).text.lines()
            assertEquals("Feature", lines[0])
            assertEquals("layer: ch.astra.wanderland-sperrungen_umleitungen", lines[1])
            // the point of the pressed pixel, to the pixel's size at this zoom
            val lat = lines.single { it.startsWith("lat: ") }.removePrefix("lat: ").toDouble()
            val lon = lines.single { it.startsWith("lon: ") }.removePrefix("lon: ").toDouble()
            // Degrees per pixel for 256-pixel tiles at this zoom. Example: at zoom 10, 256 shl 10
            // is 262144, giving about 0.00137 degrees. The coordinates may differ by two pixels.
            val pixelDeg = 360.0 / (256 shl map.zoomLevel)
            assertEquals(point.latitude, lat, 2 * pixelDeg)
            assertEquals(point.longitude, lon, 2 * pixelDeg)
        } finally {
            wms.stop()
        }
    }

    /**
     * Draws the map again and again until the tiles settle, returning the last frame.
     */
    private fun drawUntilLoaded(map: ScreenTileMapView2): Bitmap {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
            map.draw(Canvas(bitmap))
            // Returns when the 20-second deadline has passed, with whatever was drawn and without
            // failing. It also returns when nothing is loading and either every tile is present or
            // some tile failed. && binds before ||, so the deadline alone is enough.
            if (System.currentTimeMillis() > end || !map.tileCache.isLoading && (map.lastFrame.tilesMissing == 0 || map.tileCache.failedCount > 0)) {
                return bitmap
            }
            // Gives loader threads time, then lets their posted results run before the next draw.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
