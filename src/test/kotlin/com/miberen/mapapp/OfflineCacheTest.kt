/*
 * Runs the offline-cache tasks end to end against a tile server object whose base URL is written
 * into the host preferences. It then checks the tile files on disk, the BulkDownloadManager
 * records, and the screens that list, show, resume, stop and delete cached maps. setUp binds
 * LongRunningTaskService and builds a LongRunningTaskRunner whose listener stores each finish in
 * finished. runTask starts a task, and await polls the main looper until that field is set, then
 * clears it for the next task. expectedTiles and tilesAlong compute the Web Mercator tile names
 * independently, as the reference the stored files are compared with.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.os.StatFs
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.ActionMenuView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.routes.TrackManager
import app.dialog.ConfirmDialogFragment
import com.miberen.mapapp.lrt.DeleteBulkdownloadTask
import com.miberen.mapapp.lrt.LongRunningTask
import com.miberen.mapapp.lrt.LongRunningTaskRunner
import com.miberen.mapapp.lrt.LongRunningTaskService
import com.miberen.mapapp.lrt.TaskCallback
import com.miberen.mapapp.lrt.UpdateCachedMapInfoTask
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.stubs.GeocoderStub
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
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h640dp")
class OfflineCacheTest {
    /**
     * Started as the instance is built. JUnit builds a new instance for each test, so each test
     * has its own server, which tearDown stops.
     */
    private val stub = TileServerStub().start()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Around Bern; at zoom 12 it covers the whole map screen centred on it. */
    private val bbox = BBox84(47.05, 7.7, 46.85, 7.2)

    private lateinit var activity: AppCompatActivity
    private lateinit var runner: LongRunningTaskRunner
    /**
     * Null until the listener reports a finish; await reads it and sets it back to null.
     */
    private var finished: Pair<String, Boolean>? = null

    @Before
    fun setUp() {
        // Points the layer host at the tile server, and the map screen opens at zoom 12. commit()
        // writes synchronously, so HostSettings.init right after reads the new values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("server.wmts.geo.admin.ch", stub.baseUrl)
            .putInt("map.lat", 46_950_000).putInt("map.lon", 7_450_000).putInt("map.zoom", 12).commit()
        HostSettings.init(app)
        val service = Robolectric.buildService(LongRunningTaskService::class.java).create().get()
        // Registers the service's binder for this intent, so the runner's bindService reaches this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, LongRunningTaskService::class.java), ComponentName(app, LongRunningTaskService::class.java), service.onBind(Intent())
        )
        activity = Robolectric.buildActivity(CacheRootSelectionActivity::class.java).setup().get()
        runner = LongRunningTaskRunner(activity, object : TaskCallback.LongRunningTaskListener {
            override fun onTaskProgress(taskId: String, progress: Long, max: Long, msg: CharSequence?) {}

            override fun onTaskFinished(taskId: String, msg: String, ok: Boolean) {
                finished = msg to ok
            }
        })
        idle()
    }

    @After
    fun tearDown() {
        // The runner unbinds before the server stops, and the managers are cleared so the next
        // test builds them again for its own application.
        runner.unbind()
        stub.stop()
        BulkDownloadManager.clearInstance()
        LayerManager.clearInstance()
        TrackManager.clearInstance()
    }

    @Test
    fun cachingABBoxStoresItsTilesAndTheirRecord() {
        val layer = baseLayer()
        assertEquals(true, runTask(CacheMapBBoxLongRunningTask(activity, layer, bbox, 11, 12)).second)

        val expected = expectedTiles(bbox, 11..12)
        val dir = File(CacheDirProvider.getCacheRoot(app), layer.cacheName)
        val files = dir.walk().filter { it.isFile }.toList()
        assertEquals(expected, files.map { it.relativeTo(dir).path }.toSet())
        val info = BulkDownloadManager.getInstance(app).getCachedMaps().single()
        assertEquals(expected.size.toLong(), info.numTotal)
        assertEquals(expected.size.toLong(), info.numDownloaded)
        val block = StatFs(dir.path).blockSizeLong
        // Size counts each file in whole blocks of its file system. With 4096-byte blocks, a
        // 5000-byte tile counts as (5000 + 4095) / 4096 * 4096 = 8192 bytes.
        assertEquals(files.sumOf { (it.length() + block - 1) / block * block }, info.size)
        assertEquals(11, info.minZoom)
        assertEquals(12, info.maxZoom)
    }

    @Test
    fun cachingAlongATrackStoresTheTilesItsLinePasses() {
        val line = listOf(46.93 to 7.40, 46.962 to 7.471, 46.941 to 7.528)
        val tracks = TrackManager.getInstance(app)
        line.forEachIndexed { i, (lat, lon) ->
            tracks.addTrackPoint(Location("gps").apply { latitude = lat; longitude = lon; time = 1000L * i }, 0f, 0f, null)
        }
        val trackId = tracks.saveTrack("Walk", null)!!
        val layer = baseLayer()

        val task = CacheMapTrackOrRouteLongRunningTask(activity, 0, layer.getLayerId(), 12, 14, 1f, trackId)
        assertEquals(app.getString(R.string.task_finished) to true, runTask(task))

        val dir = File(CacheDirProvider.getCacheRoot(app), layer.cacheName)
        // The files must be exactly the tiles the track's segments pass at each of the three
        // zooms, no more and no fewer.
        assertEquals(tilesAlong(line, 12..14), dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path }.toSet())
        val info = BulkDownloadManager.getInstance(app).getCachedMaps().single()
        assertEquals("track_min", info.type)
        assertEquals(trackId, info.itemId)
        assertEquals("Walk", info.name)
        assertEquals(12, info.minZoom)
        assertEquals(14, info.maxZoom)
    }

    @Test
    fun theCacheListShowsACachedMapAndDeletesItThroughItsActionMode() {
        val manager = BulkDownloadManager.getInstance(app)
        val id = manager.addCachedMapInfo(app, "Bern", null, baseLayer(), bbox, 11, 12, 1f)
        val list = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java).setup().get()

        // Polls until the list has its single row, since the adapter may be filled after setup
        // returns.
        val recycler = awaitNotNull { list.findViewById<RecyclerView>(android.R.id.list).takeIf { it.adapter?.itemCount == 1 } }
        // Measured and laid out by hand at the screen's 400 by 640, so the RecyclerView has
        // created its first row before getChildAt(0) reads it.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 400, 640)
        val row = recycler.getChildAt(0)
        assertEquals("Bern", row.findViewById<TextView>(R.id.tv_subtitle).text.toString())
        row.performClick()
        idle()

        val menu = find<ActionMenuView>(find<ActionBarContextView>(list.window.decorView)).menu
        // The delete item is picked by its title, and single() fails if no item or more than one
        // carries it.
        assertTrue(menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.single { it.title == app.getString(R.string.delete) }.itemId, 0))
        val confirm = awaitNotNull { list.supportFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().firstOrNull() }
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val empty = list.findViewById<TextView>(android.R.id.empty)
        // takeIf maps false to null, so awaitNotNull waits until the empty view shows.
        awaitNotNull { (empty.visibility == View.VISIBLE).takeIf { it } }
        assertEquals(null, manager.getCachedMapInfo(id))
        assertEquals(null, recycler.adapter)
    }

    @Test
    fun theDetailsOfAMapCachedAlongADeletedTrackShowItsName() {
        val tracks = TrackManager.getInstance(app)
        listOf(46.93 to 7.40, 46.96 to 7.47).forEachIndexed { i, (lat, lon) ->
            tracks.addTrackPoint(Location("gps").apply { latitude = lat; longitude = lon; time = 1000L * i }, 0f, 0f, null)
        }
        val trackId = tracks.saveTrack("Walk", null)!!
        val id = BulkDownloadManager.getInstance(app).addCachedMapInfo(app, "Walk", null, baseLayer(), bbox, 12, 14, 1f, type = "track_min", itemId = trackId)
        tracks.deleteTracks(longArrayOf(trackId))

        val intent = Intent(app, CachedMapDetailsFragmentActivity::class.java).putExtra("_id", id)
        val details = Robolectric.buildActivity(CachedMapDetailsFragmentActivity::class.java, intent).setup().get()
        idle()
        assertEquals("Walk\n" + app.getString(R.string.track), details.findViewById<TextView>(R.id.tv_add_info).text.toString())
    }

    @Test
    fun recountingACachedMapSumsItsTilesInWholeBlocks() {
        runTask(CacheMapBBoxLongRunningTask(activity, baseLayer(), bbox, 11, 11))
        val manager = BulkDownloadManager.getInstance(app)
        val info = manager.getCachedMaps().single()
        val files = File(info.localPath!!).walk().filter { it.isFile }.toList()
        val block = StatFs(info.localPath).blockSizeLong
        // tiles that fill their blocks exactly
        files.forEach { it.writeBytes(ByteArray(block.toInt())) }

        // Recounts the record from the files on disk. Every tile was rewritten to exactly one
        // block, so the expected size is the file count times the block, with no rounding.
        runTask(UpdateCachedMapInfoTask(activity, false, info.id))
        assertEquals(files.size * block, manager.getCachedMapInfo(info.id)!!.size)
    }

    @Test
    fun theCachedMapIsDrawnWithTheTileServerStopped() {
        runTask(CacheMapBBoxLongRunningTask(activity, baseLayer(), bbox, 11, 12))
        stub.stop()

        val controller = Robolectric.buildActivity(TileMapActivity::class.java).setup()
        val map = controller.get().mapView
        // Draws every 20 ms for at most 20 seconds, until the tile cache has stopped loading and
        // the last frame lacks no tile. With the server stopped, the tiles can only come from the
        // files cached above.
        val end = System.currentTimeMillis() + 20000
        do {
            Thread.sleep(20)
            idle()
            map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        } while (System.currentTimeMillis() < end && (map.tileCache.isLoading || map.lastFrame.tilesMissing > 0))
        assertEquals(12, map.lastFrame.zoom)
        assertTrue(map.lastFrame.tilesDrawn > 0)
        assertEquals(0, map.lastFrame.tilesMissing)
        assertEquals(0, map.tileCache.failedCount)
        controller.pause().stop().destroy()
    }

    @Test
    fun deletingACachedMapRemovesItsFilesAndRecordAndRecountsTheMapsSharingThem() {
        runTask(CacheMapBBoxLongRunningTask(activity, baseLayer(), bbox, 11, 12))
        val manager = BulkDownloadManager.getInstance(app)
        val info = manager.getCachedMaps().single()
        // a second map over the east edge of the first
        val east = BBox84(47.0, 7.9, 46.9, 7.6)
        // Cached on the same layer, so both maps share one folder, and they share the zoom-12
        // tiles where the boxes overlap.
        runTask(CacheMapBBoxLongRunningTask(activity, baseLayer(), east, 12, 12))
        val other = manager.getCachedMaps().first { it.id != info.id }

        // The ids passed with the map are the ones the manager reports as intersecting it; the
        // test then expects the other map's count to be redone.
        runTask(DeleteBulkdownloadTask(activity, info, manager.getIntersectingIds(info.id)))

        assertEquals(null, manager.getCachedMapInfo(info.id))
        // Tiles in both boxes go with the first map, so only the east map's own zoom-12 tiles
        // stay, its set minus the first box's; all of the first map's zoom-11 tiles are removed
        // too.
        val left = expectedTiles(east, 12..12) - expectedTiles(bbox, 12..12)
        val dir = File(info.localPath!!)
        assertEquals(left, dir.walk().filter { it.isFile }.map { it.relativeTo(dir).path }.toSet())
        // no empty folders stay behind
        assertTrue(dir.walk().filter { it.isDirectory }.all { it.list()!!.isNotEmpty() })
        assertEquals(left.size.toLong(), manager.getCachedMapInfo(other.id)!!.numExisting)
    }

    @Test
    fun theCancelActionOfTheNotificationStopsATask() {
        // Zooms 11 to 16 give enough tiles that the task is expected to be still running when the
        // stop broadcast arrives.
        val task = CacheMapBBoxLongRunningTask(activity, baseLayer(), bbox, 11, 16)
        assertEquals(1, runner.startTask(activity, activity.supportFragmentManager, task))
        // The broadcast named "stop_Task" carries the id of the task to stop under "task_id".
        app.sendBroadcast(Intent("stop_Task").putExtra("task_id", task.id))
        val (msg, ok) = await()

        assertEquals(app.getString(R.string.cache_status_canceled), msg)
        assertFalse(ok)
        val info = BulkDownloadManager.getInstance(app).getCachedMaps().single()
        assertEquals(expectedTiles(bbox, 11..16).size.toLong(), info.numTotal)
        assertTrue(info.numDownloaded < info.numTotal)
        assertEquals(app.getString(R.string.cache_status_canceled), info.statusText)
    }

    @Test
    fun resumingLoadsOnlyTheMissingTiles() {
        runTask(CacheMapBBoxLongRunningTask(activity, baseLayer(), bbox, 11, 12))
        val manager = BulkDownloadManager.getInstance(app)
        val info = manager.getCachedMaps().single()
        // delete() inside the filter runs as the sequence is counted, so removed is the number of
        // zoom-12 files actually deleted; the zoom-11 files stay.
        val removed = File(info.localPath!!, "12").walk().filter { it.isFile && it.delete() }.count()
        // The request count is read before the resume, so only the resume's requests are compared.
        val requests = stub.requests.get()

        // as the cache list and the progress screen resume it: the stored area, under its id
        val layer = CachedMapLayerFactory.create(app, info)!!
        // Passing info.id continues the stored record instead of adding a new one, which single()
        // and the id check below confirm.
        runTask(CacheMapBBoxLongRunningTask(activity, layer, info.bbox!!, info.minZoom, info.maxZoom, 1f, info.id))

        // the capabilities of the new layer, then the missing tiles only
        assertEquals(1 + removed, stub.requests.get() - requests)
        val resumed = manager.getCachedMaps().single()
        assertEquals(info.id, resumed.id)
        assertEquals(removed.toLong(), resumed.numDownloaded)
        assertEquals(info.numTotal - removed, resumed.numExisting)
    }

    @Test
    fun theMapsDownloadOfAnAlreadyCachedAreaOpensItInTheCachedMapList() {
        // A geocoder object whose URL goes into the preferences, so the area can be named by
        // place.
        val geocoder = GeocoderStub().start()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.nominatim.openstreetmap.org", geocoder.baseUrl).commit()
        HostSettings.init(app)
        val map = Robolectric.buildActivity(TileMapActivity::class.java).setup().get()
        shadowOf(map).clickMenuItem(1106) // "Download area"
        idle()
        map.mapView.draw(Canvas(Bitmap.createBitmap(map.mapView.width, map.mapView.height, Bitmap.Config.ARGB_8888)))
        // Item 1 of the trim-bbox mode's menu hands the area on; performIdentifierAction is true
        // only if such an item was handled.
        assertTrue(map.tapController.trimBboxMode!!.menu.performIdentifierAction(1, 0))
        val started = awaitNotNull { shadowOf(map).nextStartedActivity }
        val area = started.getParcelableExtra<BulkDownloadManager.CachedMapInfo>("toStart_blDlInfo")!!
        assertEquals(12, area.maxZoom)
        // The same area is cached before the progress screen opens, so that screen finds every
        // tile already present.
        runTask(CacheMapBBoxLongRunningTask(activity, baseLayer(), area.bbox!!, area.minZoom, area.maxZoom))

        // Started with the intent the map screen produced. It is expected to open the cached map
        // list with the record's id under "selected_blkDlId" and then finish.
        val progress = Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java, started).setup().get()
        val list = awaitNotNull { shadowOf(progress).nextStartedActivity }
        geocoder.stop()
        assertEquals(CachedMapsListFragmentActivity::class.java.name, list.component?.className)
        val info = BulkDownloadManager.getInstance(app).getCachedMapInfo(list.getLongExtra("selected_blkDlId", -1L))!!
        // named by the place around it
        assertEquals("Switzerland", info.name)
        assertEquals(area.bbox.toString(), info.bbox.toString())
        assertEquals(info.numTotal, info.numExisting)
        assertTrue(progress.isFinishing)
    }

    @Test
    fun aStoppedDownloadRestartedFromTheActionBarLoadsTheRestAndShowsIt() {
        val manager = BulkDownloadManager.getInstance(app)
        val id = manager.addCachedMapInfo(app, "Bern", null, baseLayer(), bbox, 11, 15, 1f)
        val intent = Intent(app, BulkDownloadProgressFragmentActivity::class.java).putExtra("toRestart_blDlInfoId", id)
        val progress = Robolectric.buildActivity(BulkDownloadProgressFragmentActivity::class.java, intent).setup().get()
        // the up button does what Back does: it asks before it stops the running download
        shadowOf(progress).clickMenuItem(android.R.id.home)
        idle()
        assertTrue(progress.supportFragmentManager.fragments.any { it is ConfirmDialogFragment })
        // The stop item is searched among the enabled action bar items by its title; after the
        // click, the details line is awaited until it reads the canceled status.
        barItem(progress, R.string.stringIdStop).performClick()
        val details = progress.findViewById<TextView>(ResourceIds.resourceIdDetails)
        awaitNotNull { (details.text.toString() == app.getString(R.string.cache_status_canceled)).takeIf { it } }

        // Restart is expected to load the rest and then open the cached map list, after which the
        // downloaded and existing tiles add up to the total.
        barItem(progress, R.string.stringIdRestart).performClick()
        assertEquals(CachedMapsListFragmentActivity::class.java.name, awaitNotNull { shadowOf(progress).nextStartedActivity }.component?.className)
        val info = manager.getCachedMapInfo(id)!!
        assertEquals(info.numTotal, info.numDownloaded + info.numExisting)
        // the screen followed the restarted run
        val loaded = progress.findViewById<com.miberen.mapapp.views.CLabel>(ResourceIds.resourceIdTilesLoad).valueView as TextView
        assertEquals(info.numDownloaded.toString(), loaded.text.toString())
    }

    /** The enabled item of the action bar of [activity] titled [title], once it shows. */
    private fun barItem(activity: AppCompatActivity, title: Int) = awaitNotNull {
        views(activity.window.decorView).filterIsInstance<ActionMenuItemView>()
            .firstOrNull { it.itemData.title == app.getString(title) && it.itemData.isEnabled }
    }

    @Test
    fun aFileLinkedFromAWebPageIsDownloadedIntoTheCacheFolder() {
        val fragment = WebPageDownloadFragment().apply {
            arguments = Bundle().apply { putString("url", "https://wmts.geo.admin.ch/"); putString("dl.fext", ".png") }
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val webView = fragment.view as WebView
        val link = "https://wmts.geo.admin.ch/1.0.0/ch.swisstopo.pixelkarte-farbe/default/current/3857/8/133/90.png"
        // A true result means the client took over the link instead of loading it; a confirmation
        // dialog is then expected.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))

        val confirm = awaitNotNull { activity.supportFragmentManager.fragments.filterIsInstance<ConfirmDialogFragment>().firstOrNull() }
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitNotNull { activity.isFinishing.takeIf { it } }

        // The file is named after the last path segment of the link and lands in the cache root.
        assertTrue(File(CacheDirProvider.getCacheRoot(app), "90.png").length() > 0)
    }

    private fun baseLayer(): TiledMapLayer {
        val layers = LayerManager.getInstance(app)
        return layers.getTiledMapLayer(app, layers.getBaseLayerId())!!
    }

    private fun runTask(task: LongRunningTask): Pair<String, Boolean> {
        // startTask is expected to return 1 for a started task, and the outcome comes back through
        // the listener.
        assertEquals(1, runner.startTask(activity, activity.supportFragmentManager, task))
        return await()
    }

    private fun await(): Pair<String, Boolean> {
        // Waits up to 60 seconds of wall time; finished!! throws if no finish came. Resetting the
        // field to null lets the next call wait for the next task.
        val end = System.currentTimeMillis() + 60000
        while (finished == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        return finished!!.also { finished = null }
    }

    private fun <T> awaitNotNull(value: () -> T?): T {
        // Idles before each check so posted work can produce the value, and value()!! throws after
        // 20 seconds. A Boolean condition is passed as true-or-null via takeIf, since false would
        // count as a result.
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        return value()!!
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The first view of type [T] in [root] and its descendants. */
    private inline fun <reified T : View> find(root: View): T = views(root).filterIsInstance<T>().first()

    /**
     * A lazy preorder walk: the root first, then each child's subtree in child order, so find
     * stops at the first match without walking the rest.
     */
    private fun views(root: View): Sequence<View> = sequenceOf(root) +
        ((root as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /**
     * The tile files "z/x/y.png" that the straight lines (in lat/lon) between the points of [line]
     * pass at the zoom levels [zooms] (Web Mercator), found by stepping finely along them.
     */
    private fun tilesAlong(line: List<Pair<Double, Double>>, zooms: IntRange): Set<String> {
        // Each segment is sampled at 20001 evenly spaced points. On the first segment the
        // longitude step is 0.071 / 20000 ≈ 3.6e-6 degrees, tiny next to a zoom-14 tile width of
        // 360 / 16384 ≈ 0.022 degrees.
        val tiles = HashSet<String>()
        for (z in zooms) {
            val n = 1 shl z
            for (i in 1 until line.size) {
                val (lat0, lon0) = line[i - 1]
                val (lat1, lon1) = line[i]
                for (s in 0..20000) {
                    val lat = lat0 + (lat1 - lat0) * s / 20000
                    val lon = lon0 + (lon1 - lon0) * s / 20000
                    val r = Math.toRadians(lat)
                    val x = floor((lon + 180) / 360 * n).toInt()
                    // Gives the Web Mercator row of a latitude. At latitude 0, ln(tan 0 + 1/cos 0)
                    // = 0, so y = floor(n / 2), the first row south of the equator; rows grow
                    // southward.
                    val y = floor((1 - ln(tan(r) + 1 / cos(r)) / PI) / 2 * n).toInt()
                    tiles.add("$z/$x/$y.png")
                }
            }
        }
        return tiles
    }

    /** The tile files "z/x/y.png" of [bbox] at the zoom levels [zooms] (Web Mercator). */
    private fun expectedTiles(bbox: BBox84, zooms: IntRange): Set<String> {
        val tiles = HashSet<String>()
        for (z in zooms) {
            val n = 1 shl z
            // Gives the column of a longitude. At zoom 11, n = 2048, so longitude 7.2 gives
            // floor(187.2 / 360 * 2048) = floor(1064.96) = 1064.
            fun x(lon: Double) = floor((lon + 180) / 360 * n).toInt()
            fun y(lat: Double): Int {
                val r = Math.toRadians(lat)
                return floor((1 - ln(tan(r) + 1 / cos(r)) / PI) / 2 * n).toInt()
            }
            // Both ranges are inclusive. North has the smaller row number, so the rows run from
            // the north edge to the south edge.
            for (x in x(bbox.west)..x(bbox.east)) for (y in y(bbox.north)..y(bbox.south)) tiles.add("$z/$x/$y.png")
        }
        return tiles
    }
}
