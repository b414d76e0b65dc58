/*
 * Robolectric tests of the map screen's layer menu: one turns on an overlay from the overlays tab,
 * the other long-presses a layer to save its icon. Each test first points the tile host preference
 * at the local server started by TileServerStub, then calls HostSettings.init, builds
 * TileMapActivity and opens the menu through the menu_layers item. It then finds the
 * LayerTabsFragment tagged layerToggle and, in a tab's child fragment, the ListView at content
 * child 1. After each test the server is stopped and LayerManager's instance is cleared.
 */
package app.layers.menu

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import app.dialog.LayerIconDialog
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.HostSettings
import com.miberen.mapapp.R
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.overlays.SwissWMTSGeoOverlayBase
import com.miberen.mapapp.stubs.TileServerStub
import coords.IconFileStore
import com.miberen.mapapp.ui.LayerLeafItem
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
class LayerMenuTest {
    /**
     * A new server is started each time JUnit creates the test instance, once per test method, and
     * stop() closes it; its baseUrl is written under the tile host preference key.
     */
    private val stub = TileServerStub().start()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        stub.stop()
        LayerManager.clearInstance()
    }

    @Test
    fun anOverlayTurnedOnInTheLayerMenuIsDrawnOverTheBaseMap() {
        // commit() writes synchronously, so the URL is stored before HostSettings.init reads the
        // settings; the activity is built only after both.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.wmts.geo.admin.ch", stub.baseUrl).commit()
        HostSettings.init(app)
        val activity = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
        val map = activity.mapView
        // The centre pixel of the fully loaded base map alone, kept to show later that the overlay
        // changed what is drawn there.
        val baseOnly = drawUntilLoaded(map).getPixel(map.width / 2, map.height / 2)

        shadowOf(activity).clickMenuItem(R.id.menu_layers)
        // Idling the main looper runs the work the menu click posted, so the fragment tagged
        // layerToggle exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = activity.supportFragmentManager.findFragmentByTag("layerToggle") as LayerTabsFragment
        // Page 1 of the pager holds the overlays tab; the looper is idled again so that tab's
        // child fragment is created.
        menu.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        val overlaysTab = menu.childFragmentManager.fragments.filterIsInstance<SwissOverlayGroupsFragment>().single()
        val list = (overlaysTab.getContentView() as ViewGroup).getChildAt(1) as ListView
        val key = SwissWMTSGeoOverlayBase.SwissWanderwegeOverlay::class.java.name
        // Rows that are not LayerLeafItem or carry no LayerInfo give a null key and never match;
        // first() throws if no row has the Wanderwege overlay's class name, failing the test
        // there.
        val row = (0 until list.adapter.count).first {
            ((list.adapter.getItem(it) as? LayerLeafItem)?.getData() as? LayerManager.LayerInfo)?.key == key
        }
        // A row view made by the adapter is passed to performItemClick, which calls the list's
        // item click listener as a tap would.
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())

        assertEquals(key, map.tiledOverlay?.javaClass?.name)
        assertTrue((list.adapter.getItem(row) as LayerLeafItem).isChecked)
        assertTrue(menu.requireView().findViewById<Button>(R.id.btClearMap).isEnabled)
        // the overlay's tiles came from the stand-in and cover the base map's
        assertNotEquals(baseOnly, drawUntilLoaded(map).getPixel(map.width / 2, map.height / 2))
        // The overlay's tiles must also be written as PNG files below the swiss_wanderwege folder
        // of the cache root, at any depth since walk() descends.
        assertTrue(File(CacheDirProvider.getCacheRoot(app), "swiss_wanderwege").walk().any { it.name.endsWith(".png") })
    }

    @Test
    fun aLayerLongPressedInTheLayerMenuGivesItsIconToSave() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.wmts.geo.admin.ch", stub.baseUrl).commit()
        HostSettings.init(app)
        val activity = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.menu_layers)
        shadowOf(Looper.getMainLooper()).idle()
        val menu = activity.supportFragmentManager.findFragmentByTag("layerToggle") as LayerTabsFragment
        // The pager is left on its first page, the LayerMenuProvider tab; the first LayerLeafItem
        // row is the one long-pressed.
        val layersTab = menu.childFragmentManager.fragments.filterIsInstance<LayerMenuProvider>().single()
        val list = (layersTab.getContentView() as ViewGroup).getChildAt(1) as ListView
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it) is LayerLeafItem }
        val layer = (list.adapter.getItem(row) as LayerLeafItem).getData() as LayerManager.LayerInfo
        // The long-click listener is called directly and must return true; idling afterwards lets
        // the dialog tagged layerIcon appear.
        assertTrue(list.onItemLongClickListener.onItemLongClick(list, list.adapter.getView(row, null, list), row, row.toLong()))
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = menu.childFragmentManager.findFragmentByTag("layerIcon") as LayerIconDialog
        dialog.requireView().findViewById<Button>(R.id.btSave).performClick()
        // decodeFile gives null when the file is missing or unreadable, so icon.width then throws
        // and fails the test.
        val icon = BitmapFactory.decodeFile(File(IconFileStore.getIconDir(app), "layer_icon_${layer.id}.png").path)
        assertEquals(168, icon.width)
    }

    /**
     * Draws the map into a new bitmap, idling the main looper 20 ms apart, until the tile cache is
     * idle and the last frame missed no tiles; after 20 s it returns the last bitmap without
     * failing, so a timeout shows only in the caller's pixel checks.
     */
    private fun drawUntilLoaded(map: ScreenTileMapView2): Bitmap {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
            map.draw(Canvas(bitmap))
            // && binds tighter than ||, so this returns on timeout or once loading stopped with no
            // missing tile; drawing first means lastFrame describes this very bitmap.
            if (System.currentTimeMillis() > end || !map.tileCache.isLoading && map.lastFrame.tilesMissing == 0) return bitmap
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
