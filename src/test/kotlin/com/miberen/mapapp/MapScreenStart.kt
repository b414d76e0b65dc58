/*
 * Starts the app from its launcher intent against a local TileServerStub, pans, double-taps to
 * zoom, saves a screenshot and records a three-fix track through the menu. It then closes and
 * starts the map screen again, and writes target/start/map-screen.png and start.log. After each
 * step, settle waits until tiles stop loading, and the local state function appends a line of map,
 * tile and request counters to one log. The restart line compares the stub's request count before
 * and after the second start, which shows whether the tiles came from the disk cache.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.preference.PreferenceManager
import app.coords.IntervalCodec
import app.routes.TrackManager
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.stubs.TileServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start (README: bash start.sh): the app as the launcher starts it, with the tile server
 * stand-in; it pans and zooms once, records a short track from the menu (fixes fed in through
 * the LocationManager), starts again with the tiles read back from the disk cache and leaves
 * target/start/map-screen.png and start.log.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
class MapScreenStart {

    @Test
    fun start() {
        val stub = TileServerStub().start()
        val app = RuntimeEnvironment.getApplication()
        // the tutorial was seen on an earlier start, so the map screen shows
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.wmts.geo.admin.ch", stub.baseUrl)
            .putInt("pres.tut.version", TutorialFragment.version).commit()
        // Runs after the commit, so the preferences written above are already stored when it runs.
        HostSettings.init(app)
        // the tracking service the screen binds to, and the location permission
        val service = Robolectric.buildService(TrackingService::class.java).create()
        val binder = service.get().onBind(Intent(app, TrackingService::class.java)) as TrackingService.TrackingBinder
        // Makes bindService for TrackingService hand back this binder, so the activity and the
        // test work with the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackingService::class.java), binder)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val log = StringBuilder()
        // visible() attaches the window, so the decor view has a size for the screenshot drawn
        // later.
        val controller = Robolectric.buildActivity(TileMapActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().visible()
        val activity = controller.get()
        val map = activity.mapView
        // Appends one line per step. The map defaults to the first activity's view; the restart
        // step passes the new one.
        fun state(step: String, map: ScreenTileMapView2 = activity.mapView) {
            val c = map.getMapCenter(AGeoPoint())
            log.append("%s: centre %.5f, %.5f zoom %d, base map '%s', overlays %d, tiles drawn %d missing %d, loaded %d failed %d, server requests %d%n"
                .format(step, c.latitude, c.longitude, map.zoomLevel, map.layer?.name, map.mapOverlays.size, map.lastFrame.tilesDrawn,
                    map.lastFrame.tilesMissing, map.tileCache.loadedCount, map.tileCache.failedCount, stub.requests.get()))
        }
        settle(map)
        state("started")
        // pan by a quarter of the width, then zoom in with a double tap in the middle
        val y = map.height / 2f
        val down = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, map.width / 2f, y, 0))
        // Ten moves of width/40 each take the finger from width/2 to 3/4 of the width, a pan by a
        // quarter of the width. The 10 ms of looper time between moves spaces the event times.
        for (i in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, map.width / 2f + map.width / 40f * i, y, 0))
        }
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.width * 0.75f, y, 0))
        settle(map)
        state("panned")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // Two down-up taps at the centre, each held 50 ms and followed by 50 ms, make the double
        // tap that zooms in.
        repeat(2) {
            val t = SystemClock.uptimeMillis()
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.width / 2f, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, map.width / 2f, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        settle(map)
        state("zoomed")

        val out = File("target/start").apply { mkdirs() }
        val root = activity.window.decorView
        // A bitmap the size of the whole window, so the screenshot shows everything the decor view
        // draws, not just the map.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File(out, "map-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Recording runs before the first activity is destroyed, because it works through that
        // activity's menu and the bound binder.
        record(activity, binder, log)
        controller.pause().stop().destroy()
        // started again: the map's tiles are read back from the disk cache, none is downloaded again
        val requests = stub.requests.get()
        val again = Robolectric.buildActivity(TileMapActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().visible()
        settle(again.get().mapView)
        state("restarted", again.get().mapView)
        log.append("restarted: tiles from the disk cache %d, server requests since the restart %d%n"
            .format(again.get().mapView.tileCache.loadedCount, stub.requests.get() - requests))
        again.pause().stop().destroy()
        File(out, "start.log").writeText(log.toString())
        print(log)
        service.destroy()
        stub.stop()
    }

    /** Records three fixes 10 m apart from the map's centre: "Record track" (the system check put off), then "Stop recording" and save. */
    private fun record(activity: TileMapActivity, binder: TrackingService.TrackingBinder, log: StringBuilder) {
        // Prepares the options menu so visibility matches the current state, then selects the one
        // visible item with the title. single throws if there is none or more than one.
        fun menu(title: String) {
            val menu = shadowOf(activity).optionsMenu
            activity.onPrepareOptionsMenu(menu)
            activity.onOptionsItemSelected((0 until menu.size()).map { menu.getItem(it) }.single { it.title == title && it.isVisible })
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Waits up to 5 s but returns without failing; a timeout only shows as wrong values in the
        // log.
        fun until(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (!done() && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        menu("Record track")
        // the check of the settings that can stop the recording is put off ("Later")
        val check = activity.supportFragmentManager.fragments.filterIsInstance<app.dialog.SystemCheckDialog>().single()
        (check.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tracks = TrackManager.getInstance(activity)
        val centre = activity.mapView.getMapCenter(AGeoPoint())
        for (i in 0..2) {
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = centre.latitude
                // Each step is 10 m east in degrees of longitude, which span 111320 m ×
                // cos(latitude). At latitude 47 that is about 75900 m, so each step is about
                // 0.000132°.
                longitude = centre.longitude + i * 10 / (111_320.0 * Math.cos(Math.toRadians(centre.latitude)))
                time = 1_700_000_000_000L + i * 5000L
                // Wall-clock time and elapsed realtime both advance 5 s per fix.
                elapsedRealtimeNanos = i * 5_000_000_000L
                accuracy = 5f
            }
            shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            shadowOf(Looper.getMainLooper()).idle()
            // Waits until the track store's latest timestamp is this fix's time, so each fix is
            // stored before the next is sent.
            until { tracks.getTimestamp(IntervalCodec.Mode.MAX) == fix.time }
        }
        log.append("recording: state %d, %.0f m%n".format(binder.getStateValue(), binder.getLengthValue()))
        menu("Stop recording")
        val saved = ArrayList<Long>()
        // Registered before the save is clicked, so the ids of the saved track are caught. The
        // list is synchronized because the listener may be called off the main thread.
        tracks.addListener(object : CacheActionListener {
            override fun onItemsChanged(type: CacheActionListener.CacheActionType, ids: LongArray) { synchronized(saved) { saved += ids.toList() } }
            override fun onItemsDeleted(type: CacheActionListener.CacheActionType, ids: LongArray) {}
        })
        val save = (activity.supportFragmentManager.fragments.single { it is TrackSaveDialogFragment } as TrackSaveDialogFragment).dialog as android.app.AlertDialog
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        until { synchronized(saved) { saved.isNotEmpty() } }
        // Null when no id arrived within the wait, which then logs a null name and counts.
        val track = synchronized(saved) { saved.firstOrNull() }?.let { tracks.getTrackInfo(it) }
        log.append("recorded: state %d, track '%s', %d points, %.0f m%n".format(binder.getStateValue(), track?.name, track?.pointCount, track?.length))
    }

    private fun settle(map: ScreenTileMapView2) {
        // Loops while tiles are loading, or are missing with none failed. A failed tile ends the
        // wait early, and 20 s caps it.
        val end = System.currentTimeMillis() + 20000
        // A do-while, so the map is drawn at least once and its lastFrame counters are current
        // before the condition reads them.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end && (map.tileCache.isLoading || map.lastFrame.tilesMissing > 0 && map.tileCache.failedCount == 0))
    }
}
