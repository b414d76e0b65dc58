package com.miberen.mapapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
    private val stub = TileServerStub().start()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        stub.stop()
        LayerManager.clearInstance()
    }

    @Test
    fun anOverlayWhoseServerFailsLeavesTheBaseMapDrawn() {
        val down = WmsServerStub().start()
        val downUrl = down.baseUrl
        down.stop() // nothing answers there any more
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("server.wmts.geo.admin.ch", stub.baseUrl)
            .putString("server.wms.geo.admin.ch", downUrl).commit()
        HostSettings.init(app)
        val activity = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
        val map = activity.mapView
        val center = drawUntilLoaded(map).getPixel(map.width / 2, map.height / 2)

        val info = LayerManager.getInstance(app).findLayerInfo(SwissWMSGeoOverlayBase.SwissSperrungenWanderwegOverlay::class.java.name)!!
        assertTrue(activity.toggleOverlay(info))
        val bitmap = drawUntilLoaded(map)
        assertTrue(map.tileCache.failedCount > 0)
        assertTrue(map.lastFrame.tilesMissing > 0)
        assertEquals(center, bitmap.getPixel(map.width / 2, map.height / 2))
    }

    private fun drawUntilLoaded(map: ScreenTileMapView2): Bitmap {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
            map.draw(Canvas(bitmap))
            if (System.currentTimeMillis() > end || !map.tileCache.isLoading && (map.lastFrame.tilesMissing == 0 || map.tileCache.failedCount > 0)) {
                return bitmap
            }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
