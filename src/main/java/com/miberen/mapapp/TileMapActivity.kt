package com.miberen.mapapp

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import android.content.SharedPreferences
import android.view.View
import android.widget.RelativeLayout
import android.widget.ExpandableListView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.coords.BatteryOptimizer
import app.coords.BitFlags
import app.coords.DialogHelper
import app.coords.LastKnownLocationSource
import app.routes.TrackManager
import app.dialog.MultiEditDialogFragment
import app.dialog.PowerSaverDialog
import app.dialog.SystemCheckDialog
import app.dialog.RouteListFragment
import app.layers.menu.LayerTabsFragment
import app.routing.RouteProviderManager
import com.miberen.mapapp.dlg.ExpandableListViewDialogFragment
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.layers.WayPointLayer2
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.manager.LayerManager
import routeinfo.RouteSummary

import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.Orientation
import com.miberen.mapapp.model.WayPoint
import com.miberen.navigation.NavigationUpdateInfo
import nav.NavRoute
import data.WayPointManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.routes.SearchManager
import com.miberen.mapapp.layers.PoiOverlay
import com.miberen.mapapp.search.SearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/**
 * The map screen, the app's start: the toolbar, the map with the base map of the preference
 * "map.layer.id", and the position where the map was left (preferences "map.lat" and "map.lon"
 * in microdegrees, and "map.zoom").
 */
class TileMapActivity : MapActivity(), TrackSaveHost, CacheActionCallback,
    ExpandableListViewDialogFragment.ExpandableListViewDialogFragmentCallback, MultiEditDialogFragment.Callback,
    app.dialog.WebViewDialogFragment.WebViewClickListener, app.dialog.TextInputDialog.TextInputCallback,
    app.dialog.ConfirmDialogFragment.ConfirmDialogListener {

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

    /**
     * Starts following the route of [summary]: shows it on the map, which is fitted to it, and
     * has the tracking service navigate it by its instructions where navigation may start.
     */
    fun startNavigation(summary: RouteSummary) {
        val layer = navigationLayer ?: RouteLayer.create(this).also {
            navigationLayer = it
            mapView.addOverlay(it)
        }
        layer.setRoutes(listOf(summary.route))
        mapView.setZoomLevel(mapView.getZoomLevelForBBox(summary.getBBox()))
        mapView.setMapCenter(summary.getBBox().getCenter())
        mapView.invalidateMap()
        if (!tapController.checkNavigationPrerequisites()) return
        ContextCompat.startForegroundService(this, Intent(this, TrackingService::class.java))
        getTrackingBinder()?.startRouting(NavRoute(summary.route.points, summary.route.instructions.orEmpty()))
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
        setUpAppShell(savedInstanceState)


        // overlays: see the block "overlays and map interaction" below
        val om = OverlayManager(this, mapView, ViewModelProvider(this)[OverlayStoreModel::class.java].overlayStore)
        overlayManager = om
        if (savedInstanceState != null) om.restoreOverlays(this, savedInstanceState)
        if (prefs.getBoolean("cb_gridoverlay_enabled", false)) om.getOverlay(OverlayManager.OVERLAY_GRID)
        // the scale bar is always there: it is neither saved with the screen nor listed to the user
        om.getOverlay(OverlayManager.OVERLAY_SCALE_BAR)
        tapController = MapTapController(this)
        if (savedInstanceState != null) tapController.restoreActionModes(savedInstanceState)
        val taps = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent) = tapController.onSingleTap(e.x, e.y)
            override fun onLongPress(e: MotionEvent) {
                tapController.onLongPress(e)
            }
        })
        mapView.setOnTouchListener { _, e -> taps.onTouchEvent(e) or tapController.onTouchEvent(e) }
        prefs.registerOnSharedPreferenceChangeListener(prefListener)
        // once the map has its size, so it can be fitted to what the intent shows
        if (savedInstanceState == null) mapView.post { handleViewIntent(intent) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        overlayManager?.saveOverlays(outState)
        tapController.saveActionModes(outState)
    }

    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
        if (key != null) tapController.onPreferenceChanged(p, key)
    }

    override fun onDestroy() {
        overlayManager?.unregisterListeners()
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefListener)
        super.onDestroy()
    }

    override fun onStop() {
        getTrackingBinder()?.unregisterCallback(trackingCallback)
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
        trackingConnection = TrackingConnection(this, object : TrackingConnection.ServiceListener {
            override fun onServiceReady(service: TrackingService.TrackingBinder) {
                firstFix = true
                service.registerCallback(trackingCallback)
                val state = service.getStateValue()
                overlayManager?.onServiceStateChanged(service, state, state)
                (supportFragmentManager.findFragmentByTag("bottom_sheet_frag") as? TrackingConnection.ServiceListener)?.onServiceReady(service)
            }
        })
    }

    /** The tracking service's binder; null while it is not bound. */
    fun getTrackingBinder(): TrackingService.TrackingBinder? = trackingConnection?.getService()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_RECORD, Menu.NONE, R.string.record_track)
        menu.add(Menu.NONE, MENU_STOP_RECORDING, Menu.NONE, R.string.stop_recording)
        menu.add(Menu.NONE, MENU_FOLLOW_ROUTE, Menu.NONE, R.string.mi_follow_route)
        // the lists of stored waypoints and routes
        menu.add(Menu.NONE, R.id.menu_waypoints, Menu.NONE, R.string.waypoints)
        menu.add(Menu.NONE, R.id.menu_routes, Menu.NONE, R.string.routes)
        menu.add(Menu.NONE, R.id.menu_tracks, Menu.NONE, R.string.tracks)
        menu.add(Menu.NONE, R.id.menu_layers, Menu.NONE, R.string.layers)
        // the map's action modes
        menu.add(Menu.NONE, MENU_ADD_WAYPOINT, Menu.NONE, R.string.addWaypoint)
        menu.add(Menu.NONE, MENU_MEASURE, Menu.NONE, R.string.measure)
        menu.add(Menu.NONE, MENU_DOWNLOAD_AREA, Menu.NONE, R.string.downloadArea)
        addSearchItem(menu)
        // the my-location control, after the search in the toolbar (the tutorial's second menu hint)
        menu.add(Menu.NONE, R.id.menu_locate_me, Menu.NONE, R.string.myLocation).setIcon(DrawableIds.ic_locate_me)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, R.id.menu_stop_locate_me, Menu.NONE, R.string.stop_locate_me)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val recording = BitFlags.hasFlagSet(getTrackingBinder()?.getStateValue() ?: 0, RECORDING_STATES)
        menu.findItem(MENU_RECORD)?.isVisible = !recording
        menu.findItem(MENU_STOP_RECORDING)?.isVisible = recording
        menu.findItem(R.id.menu_stop_locate_me)?.isVisible = BitFlags.hasFlagSet(getTrackingBinder()?.getStateValue() ?: 0, LOCATE_ME_STATES)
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
        // the stored tracks, those shown on the map marked
        R.id.menu_tracks -> {
            startActivity(Intent(this, TrackListActivity::class.java).putExtra("trackIds", overlayManager?.trackOverlay?.trackIdList?.toLongArray()))
            true
        }
        // "Layers" opens the layer menu (LayerTabsFragment) over the map, once.
        R.id.menu_layers -> {
            if (supportFragmentManager.findFragmentByTag("layerToggle") == null) {
                supportFragmentManager.beginTransaction().add(R.id.map_fragment_container, LayerTabsFragment(), "layerToggle").commit()
            }
            true
        }
        MENU_STOP_RECORDING -> {
            DialogHelper.showDialogFragment(this, TrackSaveDialogFragment())
            true
        }
        // The route picker over the map, nearest routes first; the route picked is followed (selectRoute).
        MENU_FOLLOW_ROUTE -> {
            withLocationPermission {
                supportFragmentManager.beginTransaction().add(R.id.map_fragment_container, RouteListFragment().apply {
                    arguments = Bundle().apply { putParcelable("orderLoc", LastKnownLocationSource.getLastKnownLocation(this@TileMapActivity)) }
                }).addToBackStack(null).commit()
            }
            true
        }
        MENU_ADD_WAYPOINT -> {
            tapController.startAddWayPoint()
            true
        }
        MENU_MEASURE -> {
            tapController.startMeasure()
            true
        }
        MENU_DOWNLOAD_AREA -> {
            tapController.startTrimBbox()
            true
        }
        R.id.menu_locate_me -> {
            locateMe()
            true
        }
        R.id.menu_stop_locate_me -> {
            getTrackingBinder()?.stopLocateMe()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Starts recording a track. The service is started, so the recording outlives this screen;
     * without the location permission, that is asked for first. Where settings can stop the
     * recording in the background, their check is offered first ([SystemCheckDialog]); its
     * "later" records.
     */
    private fun startTrackRecording(checked: Boolean = false) = withLocationPermission {
        val binder = getTrackingBinder() ?: return@withLocationPermission
        if (!checked && (BatteryOptimizer.isBatteryOptimized(this) || PowerSaverDialog.isPowerSaveMode(this))) {
            DialogHelper.showDialogFragment(this, SystemCheckDialog())
            return@withLocationPermission
        }
        ContextCompat.startForegroundService(this, Intent(this, TrackingService::class.java))
        binder.startTrackRecording()
    }

    /** The system check's "later": the recording starts without the check. */
    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        if (actionCode == SystemCheckDialog.REQ_LATER_CLICKED) startTrackRecording(true)
    }

    /** What waits for the location permission asked for. */
    private var afterLocationPermission: (() -> Unit)? = null

    /** Runs [action] with the location permission; without it, that is asked for first and [action] runs once granted. */
    fun withLocationPermission(action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) return action()
        afterLocationPermission = action
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_LOCATION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val action = afterLocationPermission.takeIf { requestCode == REQ_LOCATION }
        if (action != null) afterLocationPermission = null
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) action?.invoke()
    }

    /**
     * The my-location control: the follow/zoom options (ZoomLevelDialog) where the tracking state
     * offers them, else locate me, whose first fix centres the map; without the location
     * permission, that is asked for first.
     */
    private fun locateMe() {
        val binder = getTrackingBinder() ?: return
        if (ZoomLevelDialog.isSupported(binder.getStateValue())) {
            DialogHelper.showDialogFragment(this, ZoomLevelDialog())
        } else withLocationPermission {
            if (binder.startLocateMe() == 0) firstFix = true
        }
    }

    /** Stops recording and saves the track as [name] with [desc] and [category] (TrackManager.saveTrack keeps no folder). */
    override fun onSaveTrack(name: String, category: String, desc: String, folderId: Long) {
        getTrackingBinder()?.stopTrackRecordWithTitle(name, desc, category)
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

    // ---------------------------------------------------------------------------------------
    // app shell: the navigation drawer (NavigationDrawerFragment in R.id.nav_drawer_container,
    // opened from the toolbar's button), whose items run here; the zoom controls over the map;
    // the tutorial over the screen the first time (preference "pres.tut.version")
    // ---------------------------------------------------------------------------------------

    private lateinit var drawerLayout: androidx.drawerlayout.widget.DrawerLayout
    private lateinit var zoomControls: com.miberen.mapapp.ui.SMZoomControls

    private fun setUpAppShell(savedInstanceState: Bundle?) {
        drawerLayout = findViewById(R.id.drawer_layout)
        val toggle = androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.nav_drawer_container, NavigationDrawerFragment()).commit()
        }

        zoomControls = findViewById(R.id.zoom_controls)
        zoomControls.onZoomClickListener = object : com.miberen.mapapp.ui.SMZoomControls.OnZoomClickListener {
            override fun onLabelClick() {}
            override fun onZoomIn() = mapView.setZoomLevel(mapView.zoomLevel + 1)
            override fun onZoomOut() = mapView.setZoomLevel(mapView.zoomLevel - 1)
            override fun onZoomLongPress() = false
        }
        mapView.viewCallback = object : ScreenTileMapView2.ViewCallback {
            override fun onRotation(angle: Float) {}
            override fun onScrollBegin(x: Float, y: Float) {}
            override fun onZoomChanged(zoom: Int) = updateZoomControls()
        }
        updateZoomControls()

        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("pres.tut.version", 0) < TutorialFragment.version) {
            // the hints point at the toolbar and the map, so they wait for the layout
            mapView.post {
                if (!isFinishing && !supportFragmentManager.isStateSaved) {
                    supportFragmentManager.beginTransaction().add(android.R.id.content, TutorialFragment()).commit()
                }
            }
        }
    }

    /** Shows the zoom level, and which way the base map can still be zoomed. */
    private fun updateZoomControls() {
        val zoom = mapView.zoomLevel
        zoomControls.setZoomLevel(zoom)
        zoomControls.setIsZoomInEnabled(zoom < (mapView.layer?.maxZoomLevel ?: ScreenTileMapView2.MAX_ZOOM))
        zoomControls.setIsZoomOutEnabled(zoom > (mapView.layer?.minZoomLevel ?: 0))
    }

    /** Closes the drawer and runs [action], the drawer item's (none: only closes it). */
    fun runNavigationAction(action: Runnable?) {
        drawerLayout.closeDrawers()
        action?.run()
    }

    /** New waypoint: the place in the middle of the map, to be named and stored. */
    fun onNavItem1Selected() {
        val center = mapView.getMapCenter(com.miberen.mapapp.model.AGeoPoint())
        startActivity(Intent(this, AddWaypointFromMapActivity::class.java)
            .putExtra("wp", com.miberen.mapapp.model.WayPoint("", center.latitude, center.longitude, System.currentTimeMillis())))
    }

    /** The stored waypoints. */
    fun onNavItem2Selected() = startActivity(Intent(this, WaypointListActivity::class.java))

    /** Records a track. */
    fun onNavItem3Selected() = startTrackRecording()

    /** The stored routes. */
    fun onNavItem4Selected() = startActivity(Intent(this, RouteListActivity::class.java))

    /** The cached maps. */
    fun onNavItem5Selected() = startActivity(Intent(this, CachedMapsListFragmentActivity::class.java))

    /** Stopping the recording is there while a track is recorded. */
    fun isNavItem6Available(): Boolean = BitFlags.hasFlagSet(getTrackingBinder()?.getStateValue() ?: 0, RECORDING_STATES)

    /** Stops recording, to save or discard the track. */
    fun onNavItem6Selected() = DialogHelper.showDialogFragment(this, TrackSaveDialogFragment())

    /** The folder of the map cache. */
    fun onNavItem7Selected() = startActivity(Intent(this, CacheRootSelectionActivity::class.java))

    /** The check of the system settings that stop recording in the background. */
    fun onNavItem9Selected() = startActivity(Intent(this, SystemCheckActivity::class.java))

    /** Writing to the developer. */
    fun onNavItem10Selected() = startActivity(Intent(this, ContactActivity::class.java))

    /** The settings, on [page]: 0 the app's, 1 the map markers', 2 the waypoints'. */
    fun onNavItem11Selected(page: Int) = startActivity(Intent(this, when (page) {
        1 -> com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity::class.java
        2 -> com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity::class.java
        else -> com.miberen.mapapp.prefs.V11AppPreferenceActivity::class.java
    }))

    /** About the app. */
    fun onNavItem12Selected() = startActivity(Intent(this, AboutActivity::class.java))


    /** Starts the goto to the waypoint picked (WaypointPickerFragment, mode 0), with the location permission. */
    override fun onWaypointPicked(wp: WayPoint) = withLocationPermission {
        val binder = getTrackingBinder() ?: return@withLocationPermission
        RouteActions.startRouteToWaypoint(this, binder, wp)
    }

    /** Starts following the route picked (RouteListFragment). */
    override fun selectRoute(routeId: Long) {
        val binder = getTrackingBinder() ?: return
        RouteActions.followRoute(this, binder, routeId)
    }

    // ---------------------------------------------------------------------------------------
    // overlays and map interaction: the OverlayManager (saved and restored with the screen,
    // fed by the tracking service), the measuring and route-editing action modes with the
    // answers of their pickers and dialogs, and the VIEW intents other screens send
    // ---------------------------------------------------------------------------------------

    /** Keeps the [OverlayStore] across a recreated screen. */
    class OverlayStoreModel : ViewModel() {
        val overlayStore = OverlayStore()
    }

    private var overlayManager: OverlayManager? = null

    override fun getOverlayManager(): OverlayManager? = overlayManager

    /** The map's container, where views over the map go. */
    val mapContainer: RelativeLayout
        get() = findViewById(R.id.map_container)

    /** Taps, long presses, Back and picker results on the map: the sheets and the action modes. */
    internal lateinit var tapController: MapTapController
        private set

    /** Ends route editing; [RouteController.persist] calls it once a route is stored. */
    fun finishRouteEditing() {
        tapController.routeMode?.finishActionMode()
    }

    /** A mode that ended by itself (its own item or close button) is no longer the controller's. */
    override fun onSupportActionModeFinished(mode: ActionMode) {
        super.onSupportActionModeFinished(mode)
        with(tapController) {
            if (mode === addWayPointMode) addWayPointMode = null
            if (mode === trimBboxMode) trimBboxMode = null
            if (mode === poiActionMode) poiActionMode = null
        }
    }

    /** Closes what only stands over the map for a moment (the expanded search field). */
    fun hideTransientUi() {
        toolbar.collapseActionView()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!tapController.onBackPressed()) super.onBackPressed()
    }

    /** Map gestures (pan, zoom, rotate) off, e.g. while measuring. */
    fun disableMapGestures() {
        mapView.gesturesEnabled = false
    }

    fun restoreMapGestures() {
        mapView.gesturesEnabled = true
    }

    /** Hides the controls over the map (the layer menu and the sheets opened over it). */
    fun hideMapControls() {
        findViewById<View>(R.id.map_fragment_container).visibility = View.GONE
    }

    fun showMapControls() {
        findViewById<View>(R.id.map_fragment_container).visibility = View.VISIBLE
    }

    /** Hides the information sheets at the bottom of the map. */
    fun hideInfoViews() {
        findViewById<View>(R.id.bottom_sheet_container).visibility = View.GONE
    }

    fun showInfoViews() {
        findViewById<View>(R.id.bottom_sheet_container).visibility = View.VISIBLE
    }

    /** Draws the map again after an action mode left it. */
    fun resetMapState() {
        mapView.invalidateMap()
    }

    /** The route options: the routing service used (preference "routeprovider_id"). */
    fun showRouteOptions() {
        val manager = RouteProviderManager.getInstance(this)
        val providers = manager.providers
        AlertDialog.Builder(this)
            .setTitle(R.string.routeOptions)
            .setSingleChoiceItems(providers.map { it.name }.toTypedArray(), providers.indexOf(manager.getSelectedProvider())) { d, which ->
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("routeprovider_id", providers[which].id).apply()
                manager.selectProvider(providers[which].id)
                d.dismiss()
            }
            .show()
    }

    /** A waypoint picked for the route being edited (24) or for the measurement (2318). */
    override fun onItemSelected(type: CacheActionListener.CacheActionType, reqCode: Int, vararg ids: Long) =
        tapController.onItemSelected(type, reqCode, *ids)

    /** The unit picked for the measured length (4565) or area (4566), or the category to search nearby (2317). */
    override fun onRetValueSelected(action: Int, retVal: ExpandableListViewDialogFragment.RetValue, data: Intent?) =
        tapController.onUnitSelected(action, retVal, data)

    override fun onRetValuesSelected(action: Int, retVals: Array<ExpandableListViewDialogFragment.RetValue>, data: Intent?) {
    }

    /** The name and description given to the measurement to store (34542). */
    override fun onMultiValueAction(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (actionCode == 34542) tapController.measureCallback?.saveMeasurement(values[0], values.getOrElse(1) { "" })
    }

    /** The stored measurement picked to show (45764). */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 45764 && resultCode == RESULT_OK) {
            val id = data?.getLongExtra("id", -1L) ?: -1L
            if (id != -1L) tapController.measureCallback?.loadMeasurement(id)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleViewIntent(intent)
    }

    /**
     * The VIEW intents of the other screens ("com.miberen.view.what"): show or hide waypoints
     * ("wps_ids") or routes ("routeIds"), show tracks ("trackIds"), edit a route, measure between
     * waypoints, show a cached map ("blkDlId").
     */
    private fun handleViewIntent(intent: Intent?) {
        val what = intent?.getStringExtra("com.miberen.view.what") ?: return
        val om = overlayManager ?: return
        when (what) {
            "com.miberen.view.wpoints_ids" -> intent.getLongArrayExtra("wps_ids")?.let { ids ->
                val wps = WayPointManager.getInstance(this).getWayPoints(ids)
                if (wps.isEmpty()) return
                (om.getOverlay(OverlayManager.OVERLAY_WAYPOINT) as WayPointLayer2).addWayPoints(wps)
                fitMap(BBox84.fromPoints(wps))
            }
            "com.miberen.view.tracks" -> intent.getLongArrayExtra("trackIds")?.let { ids ->
                val tracks = ids.toList().mapNotNull { TrackManager.getInstance(this).getTrack(it) }.filter { it.bounds != null }
                if (tracks.isEmpty()) return
                val layer = om.getOverlay(OverlayManager.OVERLAY_TRACKS) as TrackLayer2
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                tracks.forEach { layer.addTrack(it, OverlayManager.trackColorFor(prefs, this, layer.trackCount)) }
                fitMap(tracks.fold(BBox84()) { box, t -> box.union(t.bounds) })
            }
            "com.miberen.view.route" -> intent.getLongArrayExtra("routeIds")?.let { ids ->
                (om.getOverlay(OverlayManager.OVERLAY_ROUTE) as RouteLayer).loadRoutes(ids)?.let { fitMap(it) }
            }
            "com.miberen.edit.route" -> intent.getLongArrayExtra("routeIds")?.firstOrNull()?.let { tapController.startRoute(it) }
            "measure_wps" -> intent.getLongArrayExtra("wps_ids")?.let { tapController.startMeasureForWayPoints(it) }
            "com.miberen.hide.wpoints_ids" -> intent.getLongArrayExtra("wps_ids")?.let { om.onWaypointsRemoved(it.toList()) }
            "com.miberen.hide.route" -> intent.getLongArrayExtra("routeIds")?.let { om.onRouteWaypointsDeleted(ArrayList(it.toList())) }
            "com.miberen.cached_layer" -> {
                val info = BulkDownloadManager.getInstance(this).getCachedMapInfo(intent.getLongExtra("blkDlId", -1L)) ?: return
                val layer = CachedMapLayerFactory.create(this, info) ?: return
                if (LayerManager.getInstance(this).getLayerInfo(info.layerId)?.isOverlay == true) mapView.tiledOverlay = layer
                else mapView.layer = layer
                info.bbox?.let { fitMap(it) }
            }
        }
        mapView.invalidateMap()
    }

    private fun fitMap(bbox: BBox84) {
        mapView.setZoomLevel(mapView.getZoomLevelForBBox(bbox))
        mapView.setMapCenter(bbox.getCenter())
    }

    /** Maps of the user's (layer menu, UserLayerAdder): the WMS suggestion's capabilities url picked. */
    override fun onUrlClicked(info: String) = app.layers.menu.UserLayerAdder(this).readCapabilities(info)

    /** The WMS url or the folder of tiles typed. */
    override fun onTextEntered(action: Int, editText: android.widget.EditText, text: String) =
        app.layers.menu.UserLayerAdder(this).onTextEntered(action, editText, text)

    /** True until the first fix after the tracking service was bound or locate me started. */
    private var firstFix = true

    /**
     * Hears the tracking service's state and fixes, on the service's thread; hands them to the
     * overlays on the main thread.
     */
    private val trackingCallback = object : TrackingServiceCallback {
        private val binder = Binder()

        override fun asBinder(): IBinder = binder

        override fun onStateChanged(newState: Int, oldState: Int) = runOnUiThread {
            overlayManager?.onServiceStateChanged(getTrackingBinder(), newState, newState xor oldState)
            if (!BitFlags.hasFlagSet(newState, NAVIGATION_STATES)) tapController.removeNavSupsFragment()
            invalidateOptionsMenu()
        }

        override fun onLocationChanged(location: Location?, orientation: Orientation?) = runOnUiThread {
            updateLocation(location, orientation)
        }

        override fun onTrackLocationChanged(location: Location?, orientation: Orientation?, newPoint: Boolean) = runOnUiThread {
            updateLocation(location, orientation)
        }

        override fun onTrackSaved(trackId: Long) {
        }

        override fun onNewRoutePoint(point: AGeoPoint) = runOnUiThread {
            overlayManager?.setRouteTarget(point)
        }

        override fun onNavigationUpdate(info: NavigationUpdateInfo) = runOnUiThread {
            overlayManager?.onNavigationUpdate(info)
            tapController.showNavSupsFragment()
            tapController.updateNavSups(this@TileMapActivity, info)
        }
    }

    // ---------------------------------------------------------------------------------------
    // search: the toolbar's SearchView with the history and suggestions of the SearchManager;
    // the results by category in a list, the picked one marked on the map (overlay 28)
    // ---------------------------------------------------------------------------------------

    private fun addSearchItem(menu: Menu) {
        val manager = SearchManager.getInstance(this)
        val view = SearchView(this)
        view.suggestionsAdapter = SearchManager.SuggestionAdapter(this, manager.getSuggestions(this, ""))
        view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                view.clearFocus()
                runSearch(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                lifecycleScope.launch {
                    val cursor = withContext(Dispatchers.IO) { manager.getSuggestions(this@TileMapActivity, newText) }
                    view.suggestionsAdapter.changeCursor(cursor)
                }
                return true
            }
        })
        view.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
            override fun onSuggestionSelect(position: Int) = false

            override fun onSuggestionClick(position: Int): Boolean {
                val c = view.suggestionsAdapter.cursor
                if (c.moveToPosition(position)) view.setQuery(c.getString(c.getColumnIndexOrThrow("term")), true)
                return true
            }
        })
        menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search).setActionView(view)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
    }

    /** Searches [term] with all providers in the area shown, near [location] (by default the last known one). */
    fun runSearch(term: String, location: Location? = LastKnownLocationSource.getLastKnownLocation(this)) {
        val bbox = mapView.fillBoundingBox(BBox84())
        lifecycleScope.launch {
            val found = withContext(Dispatchers.IO) { SearchManager.getInstance(this@TileMapActivity).search(this@TileMapActivity, term, bbox, location) }
            if (found.isEmpty()) {
                Toast.makeText(this@TileMapActivity, R.string.nothing_found, Toast.LENGTH_SHORT).show()
                return@launch
            }
            val unlimited = IntentTargetResolver[this@TileMapActivity].getFeatureManager(application)
                .hasFeature(this@TileMapActivity, FeatureManager.FEATURE_UNLIMITED_WAYPOINTS)
            val adapter = SearchResultAdapter(this@TileMapActivity, layoutInflater, found, CoordFormatter.fromDefaultPrefs(this@TileMapActivity), unlimited)
            val list = ExpandableListView(this@TileMapActivity)
            list.setAdapter(adapter)
            for (i in 0 until adapter.groupCount) list.expandGroup(i)
            val dialog = AlertDialog.Builder(this@TileMapActivity).setTitle(term).setView(list)
                .setNegativeButton(android.R.string.cancel, null).show()
            list.setOnChildClickListener { _, _, group, child, _ ->
                dialog.dismiss()
                showSearchResult(adapter.getChild(group, child))
                true
            }
        }
    }

    /** Shows [result] in the POI mode: marked on the map (overlay 28), centred, and in the bottom sheet. */
    private fun showSearchResult(result: SearchResult) {
        tapController.startPoiActionMode()
        supportFragmentManager.executePendingTransactions()
        (overlayManager?.getOverlay(OverlayManager.OVERLAY_POI) as? PoiOverlay)?.setResult(result)
        tapController.showSearchResultSheet(result)
    }

    private fun updateLocation(location: Location?, orientation: Orientation?) {
        val om = overlayManager ?: return
        om.updateLocation(location, orientation, firstFix && location != null)
        if (firstFix && location != null && BitFlags.hasFlagSet(getTrackingBinder()?.getStateValue() ?: 0, LOCATE_ME_STATES)) {
            mapView.setMapCenter(location.latitude, location.longitude)
        }
        if (location != null) firstFix = false
        mapView.invalidateMap()
    }

    private companion object {
        const val MENU_RECORD = 1101
        const val MENU_STOP_RECORDING = 1102
        const val MENU_ADD_WAYPOINT = 1104
        const val MENU_MEASURE = 1105
        const val MENU_DOWNLOAD_AREA = 1106
        const val MENU_FOLLOW_ROUTE = 1107
        const val REQ_LOCATION = 1103

        /** The tracking service's state bits: recording (waiting for a fix, running, paused), goto, route, navigation, locate me. */
        const val RECORDING_STATES = 2 or 128 or 256
        const val GOTO_STATES = 16 or 512
        const val ROUTING_STATES = 32 or 1024
        const val NAVIGATION_STATES = 64 or 2048
        const val LOCATE_ME_STATES = 4 or 4096
    }
}
