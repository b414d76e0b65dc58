/*
 * Robolectric tests of the launcher's map screen drawing tiles served by TileServerStub. They
 * check that the base map loads, that drags, double taps and pinches move and zoom around the
 * touched point, and that resizing keeps the centre. They also check that position, zoom and
 * cached tiles survive a restart, and that failed tiles are retried after TileCache.RETRY_SECONDS.
 * Each test points the server preference at a new stub in pointAtStub and launches TileMapActivity
 * through launch. It then renders the view into bitmaps with draw or drawUntilLoaded, which drives
 * tile loading and updates the last frame's counters.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.preference.PreferenceManager
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.stubs.TileServerStub
import geom.PixelPoint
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
class MapScreenTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own started stub, which stop()
     * shuts down.
     */
    private val stub = TileServerStub().start()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtStub() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("server.wmts.geo.admin.ch", stub.baseUrl).commit()
        HostSettings.init(app)
    }

    @After
    fun stop() {
        stub.stop()
        LayerManager.clearInstance()
    }

    private fun launch(): ActivityController<TileMapActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The package's launch intent must name TileMapActivity, so the tests start the screen as
        // the launcher does.
        assertEquals(TileMapActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(TileMapActivity::class.java, intent).setup()
    }

    @Test
    fun launcherShowsTheBaseMapFromTheTileServer() {
        val controller = launch()
        val map = controller.get().mapView
        val bitmap = drawUntilLoaded(map)
        assertTrue(map.lastFrame.tilesDrawn > 0)
        assertEquals(0, map.lastFrame.tilesMissing)
        // At least two requests: the capabilities plus one or more tiles.
        assertTrue(stub.requests.get() > 1) // capabilities and tiles
        // the tiles are drawn: the middle is not the empty map's colour
        assertTrue(bitmap.getPixel(map.width / 2, map.height / 2) != android.graphics.Color.rgb(240, 240, 236))
        controller.pause().stop().destroy()
    }

    @Test
    fun panAndDoubleTapMoveAndZoomTheMap() {
        val controller = launch()
        val map = controller.get().mapView
        val before = map.pixelToGeo(200f, 300f, AGeoPoint())
        // A 100 px drag to the right. The point first under (200, 300) must then be under (300,
        // 300) within 1 px.
        drag(map, 200f, 300f, 300f, 300f)
        // the point under the finger moved with it
        val moved = map.geoToScreen(before, PixelPoint())
        assertEquals(300f, moved.x, 1f)
        assertEquals(300f, moved.y, 1f)

        val zoom = map.zoomLevel
        val tapped = map.pixelToGeo(100f, 100f, AGeoPoint())
        // Two taps at the same point make a double tap, which must zoom in one level with the
        // tapped place still at (100, 100).
        tap(map, 100f, 100f)
        tap(map, 100f, 100f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(zoom + 1, map.zoomLevel)
        val after = map.geoToScreen(tapped, PixelPoint())
        assertEquals(100f, after.x, 1f)
        assertEquals(100f, after.y, 1f)
        controller.pause().stop().destroy()
    }

    @Test
    fun aPannedMapKeepsItsCentreWhenTheViewIsResized() {
        val controller = launch()
        val map = controller.get().mapView
        drag(map, 200f, 300f, 300f, 300f)
        val centre = map.getMapCenter(AGeoPoint())
        // Shrinks the view by 100 px in height; the centre must stay within 1e-5 degrees.
        map.layout(0, 0, map.width, map.height - 100)
        val after = map.getMapCenter(AGeoPoint())
        assertEquals(centre.latitude, after.latitude, 1e-5)
        assertEquals(centre.longitude, after.longitude, 1e-5)
        controller.pause().stop().destroy()
    }

    @Test
    fun aPinchKeepsThePointUnderItsCentreWithEitherFingerLiftedFirst() {
        // Runs once lifting finger 0 first and once lifting finger 1 first, each on a new
        // activity.
        for (lifted in 0..1) {
            val controller = launch()
            val map = controller.get().mapView
            val zoom = map.zoomLevel
            // one finger stays off the map's centre, where a wrong scale moves the point; the other
            // moves away until they are 2.5 times as far apart
            val (fx, fy) = 100f to 80f
            val down = SystemClock.uptimeMillis()
            fun pinch(action: Int, span: Float) {
                val ids = arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 })
                val coords = arrayOf(MotionEvent.PointerCoords().apply { x = fx; y = fy },
                    MotionEvent.PointerCoords().apply { x = fx; y = fy + span })
                // Two pointers: finger 0 at (fx, fy) and finger 1 the span below it.
                map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
            map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fx, fy, 0))
            pinch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200f)
            // Twenty moves grow the span from 200 to 500 px, a factor of 2.5 (log2 about 1.32),
            // which must end one zoom level up.
            for (i in 1..20) pinch(MotionEvent.ACTION_MOVE, 200f + 300f * i / 20)
            // The place under the middle of the fingers, fy + 250 at a 500 px span, taken before
            // either lifts.
            val under = map.pixelToGeo(fx, fy + 250f, AGeoPoint())
            pinch(MotionEvent.ACTION_POINTER_UP or (lifted shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500f)
            // The finger still down: finger 1 at fy + 500 when finger 0 lifted, otherwise finger 0
            // at fy.
            val stays = if (lifted == 0) fy + 500f else fy
            map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, fx, stays, 0))
            // One second of looper time lets the zoom finish before it is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(zoom + 1, map.zoomLevel)
            val after = map.geoToScreen(under, PixelPoint())
            assertEquals(fx, after.x, 1f)
            assertEquals(fy + 250f, after.y, 1f)
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun positionZoomAndTilesSurviveARestart() {
        val first = launch()
        first.get().mapView.setZoomLevel(12)
        first.get().mapView.setMapCenter(47.37, 8.54)
        drawUntilLoaded(first.get().mapView)
        first.pause().stop().destroy()
        // Taken after the first activity is gone; the second start must add no requests.
        val requests = stub.requests.get()

        val second = launch()
        val center = second.get().mapView.getMapCenter(AGeoPoint())
        assertEquals(12, second.get().mapView.zoomLevel)
        assertEquals(47.37, center.latitude, 1e-5)
        assertEquals(8.54, center.longitude, 1e-5)
        // the tiles are read back from the disk cache, none is downloaded again
        drawUntilLoaded(second.get().mapView)
        assertTrue(second.get().mapView.tileCache.loadedCount > 0)
        assertEquals(0, second.get().mapView.lastFrame.tilesMissing)
        assertEquals(requests, stub.requests.get())
        second.pause().stop().destroy()
    }

    @Test
    fun failedTilesAreShownAsMissingAndTriedAgain() {
        // The port is kept and the stub stopped. The new TileServerStub on that port is not
        // started yet, so every tile request fails.
        val port = stub.port
        stub.stop()
        val down = TileServerStub(port) // the same address, started later
        val controller = launch()
        val map = controller.get().mapView
        drawUntilLoaded(map)
        assertTrue(map.tileCache.failedCount > 0)
        assertTrue(map.lastFrame.tilesMissing > 0)

        down.start()
        try {
            // before the retry time the failed tiles stay failed; after it they are fetched again
            draw(map)
            assertFalse(map.tileCache.isLoading)
            // After RETRY_SECONDS of looper time, the next frames fetch the failed tiles from the
            // server, which is now running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(TileCache.RETRY_SECONDS.toLong()))
            drawUntilLoaded(map)
            assertTrue(down.requests.get() > 0)
            assertEquals(0, map.lastFrame.tilesMissing)
        } finally {
            down.stop()
        }
        controller.pause().stop().destroy()
    }

    private fun draw(map: ScreenTileMapView2): Bitmap {
        val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        map.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Draws, then loops while tiles are loading, or are missing with none failed. A failure ends
     * the wait early, and 20 s caps it.
     */
    private fun drawUntilLoaded(map: ScreenTileMapView2): Bitmap {
        val end = System.currentTimeMillis() + 20000
        draw(map)
        while (System.currentTimeMillis() < end && (map.tileCache.isLoading || map.lastFrame.tilesMissing > 0 && map.tileCache.failedCount == 0)) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            draw(map)
        }
        // the last tiles may have come in after the last frame
        return draw(map)
    }

    private fun touch(map: ScreenTileMapView2, action: Int, x: Float, y: Float, down: Long) {
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    /**
     * Ten equal steps from (x0, y0) to (x1, y1), 10 ms of looper time apart, then the up at the
     * end point.
     */
    private fun drag(map: ScreenTileMapView2, x0: Float, y0: Float, x1: Float, y1: Float) {
        val down = SystemClock.uptimeMillis()
        touch(map, MotionEvent.ACTION_DOWN, x0, y0, down)
        for (i in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            touch(map, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, down)
        }
        touch(map, MotionEvent.ACTION_UP, x1, y1, down)
    }

    /**
     * A 50 ms hold and 50 ms of looper time after the up, so two calls in a row form a double tap.
     */
    private fun tap(map: ScreenTileMapView2, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        touch(map, MotionEvent.ACTION_DOWN, x, y, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        touch(map, MotionEvent.ACTION_UP, x, y, down)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
