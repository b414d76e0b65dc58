package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.coords.BitFlags
import app.coords.DialogHelper
import app.coords.LastKnownLocationSource
import app.routes.TrackManager
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.manager.LayerManager
import routeinfo.RouteSummary

import com.miberen.mapapp.model.BBox84
import kotlin.math.max
import kotlin.math.min

/**
 * The map screen, the app's start: the toolbar, the map with the base map of the preference
 * "map.layer.id", and the position where the map was left (preferences "map.lat" and "map.lon"
 * in microdegrees, and "map.zoom").
 */
class TileMapActivity : MapActivity(), TrackSaveHost {

    lateinit var toolbar: Toolbar
        private set

    override lateinit var mapView: ScreenTileMapView2
        private set

    private val routeController = RouteController(this)

    /** The route being followed, drawn over the map. */
    private var navigationLayer: RouteLayer? = null

    /** Controls the route calculation on this map. */
    fun getRouteController(): RouteController? = routeController

    /** While a route is calculated, its sheet takes the place of the toolbar. */
    fun enterRoutingMode() {
        supportActionBar?.hide()
    }

    fun exitRoutingMode() {
        supportActionBar?.show()
    }

    /** Starts following the route of [summary]: shows it on the map, which is fitted to it. */
    fun startNavigation(summary: RouteSummary) {
        val layer = navigationLayer ?: RouteLayer.create(this).also {
            navigationLayer = it
            mapView.addOverlay(it)
        }
        layer.setRoutes(listOf(summary.route))
        mapView.setZoomLevel(mapView.getZoomLevelForBBox(summary.getBBox()))
        mapView.setMapCenter(summary.getBBox().getCenter())
        mapView.invalidateMap()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        mapView = findViewById(R.id.mapView)

        val layers = LayerManager.getInstance(this)
        layers.getLayerInfo(layers.getBaseLayerId())?.let { setMapLayer(it) }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        mapView.setZoomLevel(prefs.getInt("map.zoom", 8))
        mapView.setMapCenter(prefs.getInt("map.lat", 46_800_000) / 1E6, prefs.getInt("map.lon", 8_200_000) / 1E6)
    }

    override fun onStop() {
        trackingConnection?.unbind()
        trackingConnection = null
        val center = mapView.getMapCenter(com.miberen.mapapp.model.AGeoPoint())
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putInt("map.lat", (center.latitude * 1E6).toInt())
            .putInt("map.lon", (center.longitude * 1E6).toInt())
            .putInt("map.zoom", mapView.zoomLevel)
            .apply()
        super.onStop()
    }

    // ---------------------------------------------------------------------------------------
    // tracking: the TrackingService, bound while the screen is started; recording from the
    // options menu (saved through TrackSaveDialogFragment); the follow/zoom options
    // ---------------------------------------------------------------------------------------

    private var trackingConnection: TrackingConnection? = null

    override fun onStart() {
        super.onStart()
        trackingConnection = TrackingConnection(this)
    }

    /** The tracking service's binder; null while it is not bound. */
    fun getTrackingBinder(): TrackingService.TrackingBinder? = trackingConnection?.getService()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_RECORD, Menu.NONE, R.string.record_track)
        menu.add(Menu.NONE, MENU_STOP_RECORDING, Menu.NONE, R.string.stop_recording)
        // the lists of stored waypoints and routes
        menu.add(Menu.NONE, R.id.menu_waypoints, Menu.NONE, R.string.waypoints)
        menu.add(Menu.NONE, R.id.menu_routes, Menu.NONE, R.string.routes)
        // the offline map caches
        menu.add(Menu.NONE, R.id.menu_cached_maps, Menu.NONE, R.string.cached_maps).intent =
            Intent(this, CachedMapsListFragmentActivity::class.java)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val recording = BitFlags.hasFlagSet(getTrackingBinder()?.getStateValue() ?: 0, RECORDING_STATES)
        menu.findItem(MENU_RECORD)?.isVisible = !recording
        menu.findItem(MENU_STOP_RECORDING)?.isVisible = recording
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        MENU_RECORD -> {
            startTrackRecording()
            true
        }
        R.id.menu_waypoints -> {
            startActivity(Intent(this, WaypointListActivity::class.java))
            true
        }
        R.id.menu_routes -> {
            startActivity(Intent(this, RouteListActivity::class.java))
            true
        }
        MENU_STOP_RECORDING -> {
            DialogHelper.showDialogFragment(this, TrackSaveDialogFragment())
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Starts recording a track. The service is started, so the recording outlives this screen;
     * without the location permission, that is asked for first.
     */
    private fun startTrackRecording() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_LOCATION_RECORD)
            return
        }
        val binder = getTrackingBinder() ?: return
        ContextCompat.startForegroundService(this, Intent(this, TrackingService::class.java))
        binder.startTrackRecording()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_LOCATION_RECORD && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startTrackRecording()
        }
    }

    /** Stops recording and saves the track as [name] with [desc] (TrackManager.saveTrack keeps no category or folder). */
    override fun onSaveTrack(name: String, category: String, desc: String, folderId: Long) {
        getTrackingBinder()?.stopTrackRecordWithTitle(name, desc)
    }

    /** Stops recording and deletes what was recorded. */
    override fun onDiscardTrack() {
        getTrackingBinder()?.stopTrackRecord() ?: return
        val trackManager = TrackManager.getInstance(this)
        trackManager.saveTrack(null, null)?.let { trackManager.deleteTracks(longArrayOf(it)) }
    }

    /**
     * Shows where tracking is (ZoomLevelDialog's OK): centres the map on the service's last fix;
     * while a goto waypoint or a route point is the target, zooms so that both show.
     */
    fun applyZoomLevel() {
        val binder = getTrackingBinder() ?: return
        val loc = binder.getLastLocation() ?: return
        val state = binder.getStateValue()
        val target = when {
            BitFlags.hasFlagSet(state, GOTO_STATES) -> binder.getNextStopLocation()
            BitFlags.hasFlagSet(state, ROUTING_STATES) -> binder.getRoutePointValue()?.let { LastKnownLocationSource.toLocation(it) }
            else -> null
        }
        if (target != null) {
            val bbox = BBox84(max(loc.latitude, target.latitude), max(loc.longitude, target.longitude),
                min(loc.latitude, target.latitude), min(loc.longitude, target.longitude))
            mapView.setZoomLevel(mapView.getZoomLevelForBBox(bbox))
            mapView.setMapCenter((loc.latitude + target.latitude) / 2, (loc.longitude + target.longitude) / 2)
        } else {
            mapView.setMapCenter(loc.latitude, loc.longitude)
        }
    }

    private companion object {
        const val MENU_RECORD = 1101
        const val MENU_STOP_RECORDING = 1102
        const val REQ_LOCATION_RECORD = 1103

        /** The tracking service's state bits: recording (waiting for a fix, running, paused), goto, route. */
        const val RECORDING_STATES = 2 or 128 or 256
        const val GOTO_STATES = 16 or 512
        const val ROUTING_STATES = 32 or 1024
    }
}
