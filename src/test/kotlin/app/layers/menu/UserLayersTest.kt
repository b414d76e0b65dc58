/*
 * Robolectric tests that add a user map through the layer menu's Add map dialog and check that it
 * becomes the base layer, is drawn, cached and listed. addMap builds the map activity against the
 * local tile server, opens the layer menu and picks one entry of the Add map dialog; each test
 * then completes that entry's own dialogs. idleUntil is the common wait: it sleeps and idles the
 * main looper until a condition holds or 20 s pass. drawUntilLoaded builds on it, and
 * offeredLayers reopens the menu to read the base-layer rows. Servers are stopped and LayerManager
 * cleared after each test.
 */
package app.layers.menu

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.preference.PreferenceManager
import app.capabilities.LayerInfoDialogFragment
import app.dialog.TextInputDialog
import app.dialog.WmsServerSuggestionsDialogFragment
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.CustomWMSTiledMapLayer
import com.miberen.mapapp.HostSettings
import com.miberen.mapapp.LocalCacheMapLayer
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.stubs.RoutingServerStub
import com.miberen.mapapp.stubs.TileServerStub
import com.miberen.mapapp.stubs.WmsServerStub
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
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Maps the user adds from the layer menu's "Add map": a WMS layer, a folder of z/x/y tiles. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
class UserLayersTest {
    /**
     * Started anew for each test instance and stopped in stop(); its URL becomes the tile host in
     * addMap.
     */
    private val tiles = TileServerStub().start()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        tiles.stop()
        LayerManager.clearInstance()
    }

    /**
     * Sleeps 20 ms and idles the main looper between checks so results posted to the main thread
     * are delivered; on timeout the final assertTrue fails the test, and the condition runs once
     * more there, so side effects in it repeat once.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    /** Opens the layer menu's "Add map" and picks choice [which]. */
    private fun addMap(which: Int): TileMapActivity {
        // The tile key is committed before HostSettings.init, and any keys a test committed before
        // calling addMap are read in the same init.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.wmts.geo.admin.ch", tiles.baseUrl).commit()
        HostSettings.init(app)
        val activity = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.menu_layers)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<Button>(R.id.btAddMap).performClick()
        // clickOnItem picks entry which of the latest AlertDialog, the one btAddMap opened: entry
        // 0 leads to the WMS suggestions, entry 2 to a TextInputDialog for a folder.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * One bitmap is drawn again on every check; unlike a plain loop, a load that does not finish
     * within 20 s fails the test through idleUntil's assertion.
     */
    private fun drawUntilLoaded(map: ScreenTileMapView2): Bitmap {
        val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        idleUntil {
            map.draw(Canvas(bitmap))
            !map.tileCache.isLoading && map.lastFrame.tilesMissing == 0
        }
        return bitmap
    }

    /** The leaves of the base-layer tab of the layer menu, opened again. */
    private fun offeredLayers(activity: TileMapActivity): List<LayerLeafItem> {
        // Opening the menu after a layer was added reads the rows as they are offered at that
        // point; mapNotNull drops rows that are not LayerLeafItem.
        shadowOf(activity).clickMenuItem(R.id.menu_layers)
        shadowOf(Looper.getMainLooper()).idle()
        val menu = activity.supportFragmentManager.findFragmentByTag("layerToggle") as LayerTabsFragment
        val tab = menu.childFragmentManager.fragments.filterIsInstance<LayerMenuProvider>().single()
        val list = (tab.getContentView() as ViewGroup).getChildAt(1) as ListView
        return (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? LayerLeafItem }
    }

    @Test
    fun aWmsLayerPickedFromTheSuggestionsIsStoredAndDrawnFromItsGetMapImages() {
        // Two more servers for this test only, stopped in finally even when an assertion fails:
        // index answers under the routing host key and supplies the server suggestions, wms under
        // the WMS host key.
        val index = RoutingServerStub().start()
        val wms = WmsServerStub().start()
        try {
            // HostSettings.init is not called here; addMap calls it after committing the tile key,
            // so all three keys are read together.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server.routing.mapapp.invalid", index.baseUrl)
                .putString("server.wms.geo.admin.ch", wms.baseUrl).commit()
            val activity = addMap(0)
            val map = activity.mapView
            val baseOnly = drawUntilLoaded(map).getPixel(map.width / 2, map.height / 2)

            // the index's first server, its details, then its capabilities
            val suggestions = activity.supportFragmentManager.fragments.filterIsInstance<WmsServerSuggestionsDialogFragment>().single()
            val servers = suggestions.requireView().findViewById<ListView>(R.id.listView)
            // The suggestions adapter is set only once the server list has arrived, so the wait is
            // for a non-null adapter before row 0 is clicked.
            idleUntil { servers.adapter != null }
            servers.performItemClick(servers.adapter.getView(0, null, servers), 0, 0)
            suggestions.requireView().findViewById<View>(R.id.fabConfirm).performClick()
            // Confirming loads the server's details and capabilities; the layer picker is
            // recognised by the title those capabilities give, which keeps older dialogs from
            // matching.
            idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "WMS stand-in" } == true }
            val picker = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

            // the checked layer's info, read from the capabilities
            picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val info = activity.supportFragmentManager.fragments.filterIsInstance<LayerInfoDialogFragment>().single().requireView()
            // The view switcher shows child 1 once the info has loaded; the name shown must be the
            // first layer the WMS server lists.
            idleUntil { info.findViewById<ViewSwitcher>(R.id.viewswitcher).displayedChild == 1 }
            assertEquals(wms.layers.first(), info.findViewById<TextView>(R.id.tv_layer_name).text.toString())

            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The positive button makes the checked layer the base map; the cast fails if
            // map.layer is another class, and layerNames must be that single first layer.
            val layer = map.layer as CustomWMSTiledMapLayer
            assertEquals(wms.layers.first(), layer.layerNames)
            assertNotEquals(baseOnly, drawUntilLoaded(map).getPixel(map.width / 2, map.height / 2))
            // No tile request may have failed, and the GetMap images must be cached as PNG files
            // under the folder named by the layer's cacheName.
            assertEquals(0, map.tileCache.failedCount)
            assertTrue(File(CacheDirProvider.getCacheRoot(app), layer.cacheName).walk().any { it.name.endsWith(".png") })

            // a user layer of the base-layer list, checked there
            val leaves = offeredLayers(activity).filter { (it.getData() as LayerManager.LayerInfo).className == CustomWMSTiledMapLayer::class.java.name }
            assertTrue(leaves.isNotEmpty() && leaves.all { it.isChecked && !(it.getData() as LayerManager.LayerInfo).isBuiltIn })
        } finally {
            wms.stop()
            index.stop()
        }
    }

    @Test
    fun aTypedFolderOfTilesIsStoredAndDrawnFromItsFiles() {
        val folder = File(app.filesDir, "mytiles")
        // A 4 × 4 grid of 256-pixel magenta tiles at zoom 2 is written as
        // filesDir/mytiles/2/x/y.png for x and y in 0..3, 16 files in all.
        val tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        for (x in 0..3) for (y in 0..3) {
            // mkdirs() creates the z/x folders before each file is opened; PNG at quality 100 is
            // lossless, so the drawn colour stays exactly MAGENTA.
            File(folder, "2/$x/$y.png").apply { parentFile!!.mkdirs() }.outputStream().use { tile.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val activity = addMap(2)
        val input = activity.supportFragmentManager.fragments.filterIsInstance<TextInputDialog>().single()
        val dialog = input.dialog as AlertDialog
        // The folder path is typed into the dialog's edit text and confirmed; idling lets the
        // layer change reach the map before it is checked.
        dialog.findViewById<EditText>(ResourceIds.editText).setText(folder.path)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val map = activity.mapView
        assertTrue(map.layer is LocalCacheMapLayer)
        // the folder's only zoom level
        assertEquals(2, map.zoomLevel)
        // Every tile is the same colour, so the centre pixel of the loaded map equals
        // Color.MAGENTA exactly, whichever tile lies under it.
        assertEquals(Color.MAGENTA, drawUntilLoaded(map).getPixel(map.width / 2, map.height / 2))
        // the folder covers only its tiles' area: the built-in maps are still offered
        assertTrue(offeredLayers(activity).any { (it.getData() as LayerManager.LayerInfo).isBuiltIn })
    }
}
