/*
 * Runs a route-editing session on the map as an AppCompat action mode that supplies the toolbar
 * menu, a distance readout and the edit-route overlay wiring. startActionMode opens the mode, and
 * onCreateActionMode builds the menu and views, takes the edit overlay from the overlay manager
 * and loads any stored route for routeId. While the mode is active, the activity routes taps and
 * drags here; they are forwarded to RouteEditLayer, and each change refreshes the distance text
 * and re-runs onPrepareActionMode to enable or disable menu items. onDestroyActionMode saves
 * unsaved changes unless suppressSave was set, then removes the overlay and views and restores the
 * map controls.
 */
package app.routeedit

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteApiClient
import com.miberen.mapapp.RouteEditLayer
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.layers.TrackLayer
import com.miberen.mapapp.layers.WayPointLayer2
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.AProgressbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import app.coords.DialogHelper
import app.coords.DistanceFormatter
import app.coords.LogUtil
import app.coords.PolylineDecoder
import app.coords.UnitFormatter
import app.dialog.ConfirmDialogFragment
import app.dialog.WaypointPickerFragment
import geo.Route
import app.model.RouteInfo
import res.CommonStrings
import app.routes.RouteRepository
import app.routing.RouteProviderManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * ActionMode used while editing a route (save, redo/undo, delete, reverse,
 * clear and adding waypoints).
 */
class EditRouteActionMode(
    val mapActivity: TileMapActivity,
    val routeId: Long = -1L
) : ActionMode.Callback, RouteEditLayer.MapViewProvider {

    /**
     * Satisfies RouteEditLayer.MapViewProvider by reading the activity's map view on every access,
     * so the layer always sees the activity's current view.
     */
    override val mapView: ScreenTileMapView2
        get() = mapActivity.mapView

    /**
     * The application context is used for repositories, strings and formatting, so those calls
     * don't keep a reference to the activity's own context.
     */
    private val appContext = mapActivity.applicationContext

    /**
     * Created in onCreateActionMode, added to mapContainer and handed to the edit layer through
     * setSpotView; onDestroyActionMode removes it again.
     */
    private lateinit var spotView: ImageView
    /**
     * Assigned only when getOverlayManager() returns non-null in onCreateActionMode; if it stays
     * unset, every later use throws UninitializedPropertyAccessException.
     */
    private lateinit var editRouteOverlay: RouteEditLayer
    /**
     * Lives in the action mode's custom view and is rewritten by updateDistanceText after each
     * edit.
     */
    private lateinit var tvDist: TextView

    /**
     * Null until startActionMode stores the started mode; until then refreshActionMode and the
     * finish methods do nothing through it.
     */
    private var actionMode: ActionMode? = null

    /** Set before finishing programmatically (e.g. route calculation) to skip auto-save. */
    private var suppressSave = false
    /**
     * Records whether onCreateActionMode blocked touch on the waypoint layer, so
     * onDestroyActionMode unblocks only what it blocked.
     */
    private var waypointTouchBlocked = false

    /**
     * Guards the public touch entry points; cleared in onDestroyActionMode's finally block, so
     * touches stop reaching the overlay even if its removal throws.
     */
    private var active = true
    val isActive: Boolean get() = active

    /**
     * Calls getInstance once with the application context at construction; menu item 11 later
     * reads the selected provider through the same accessor.
     */
    init {
        RouteProviderManager.getInstance(appContext)
    }

    /** Round trip mode. */
    private var roundTripMode = false


    private lateinit var cbKMLForDesktopOption: CheckBox
    private lateinit var spinnerKMLForDesktopOption: Spinner
    private lateinit var containerRoundTrip: View
    private lateinit var cbRoundTrip: CheckBox
    private lateinit var spinnerRoundTripDistance: Spinner
    /**
     * Inflated against mapContainer with attachToRoot false, so its layout params are resolved but
     * it is not added to that container.
     */
    private lateinit var bottomSheetView: View
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * A single formatter instance is reused for every distance update.
     */
    private val distanceFormat = DistanceFormatter()

    private fun readRoundTripInput() {
        val enabled = cbRoundTrip.isChecked
        // The spinner's selected item text is parsed as kilometres; text that isn't a number
        // throws NumberFormatException.
        val distKm = spinnerRoundTripDistance.selectedItem.toString().toDouble()
        applyRoundTrip(enabled, distKm)
    }

    private fun applyRoundTrip(@Suppress("UNUSED_PARAMETER") enabled: Boolean, @Suppress("UNUSED_PARAMETER") distKm: Double) {
    }

    /**
     * Persists the overlay's points as a Route; finishActionMode is passed to the route controller
     * as-is: false from the Save item, true from onDestroyActionMode.
     */
    private fun saveRoute(finishActionMode: Boolean) {
        // Fewer than two points can't form a route, so the call returns without any message.
        if (editRouteOverlay.getPointCount() < 2) return

        // Reuses the loaded or previously saved RouteInfo; otherwise it builds one with routeId
        // (-1 for a new route) and a name the repository makes unique from the generic route
        // string.
        val routeInfo = routeRecord ?: RouteInfo(
            routeId,
            RouteRepository.getInstance(appContext)
                .getUniqueName(appContext.getString(CommonStrings.route))
        )

        // In round trip mode no Route is built, which takes the Snackbar branch below.
        val route: Route? = if (roundTripMode) null else {
            Route(routeInfo, editRouteOverlay.points)
        }

        if (route != null) {
            // Cached before persisting, so a second Save in the same session reuses this RouteInfo
            // instead of asking the repository for another unique name; if getRouteController() is
            // null, nothing is persisted.
            routeRecord = routeInfo
            mapActivity.getRouteController()?.persist(
                finishActionMode = finishActionMode,
                route = route
            )
        } else {
            Snackbar.make(
                mapActivity.mapContainer,
                CommonStrings.cannotSaveRoute,
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Set from the repository when an existing route is opened, and on the first successful save
     * for a new one.
     */
    private var routeRecord: RouteInfo? = null

    private lateinit var progressBar: AProgressbar

    /**
     * Every edit path calls this: invalidate makes AppCompat call onPrepareActionMode again, which
     * recomputes which menu items are enabled.
     */
    private fun refreshActionMode() {
        updateDistanceText()
        actionMode?.invalidate()
    }

    /**
     * Formats the overlay's current routeLength with the default distance unit and inserts the
     * result into the distanceValue string.
     */
    private fun updateDistanceText() {
        tvDist.text = mapActivity.getString(
            StringIds.distanceValue,
            UnitFormatter.formatDistanceDefault(editRouteOverlay.routeLength, distanceFormat).format(appContext)
        )
    }

    /**
     * Returns false without touching the overlay once the mode has ended, because by then the
     * overlay has been removed from the manager.
     */
    fun hitTestRoute(x: Float, y: Float): Boolean =
        if (active) editRouteOverlay.selectAt(x, y, mapActivity.mapView) else false

    /**
     * Returns true only when the overlay consumed the tap, which tells the caller to stop
     * dispatching it; in round trip mode with more than one point the inputs are re-read instead
     * of refreshing.
     */
    fun onSingleTapUp(event: MotionEvent): Boolean {
        if (!active) return false
        if (editRouteOverlay.onTap(event, mapActivity.mapView)) {
            if (roundTripMode && editRouteOverlay.getPointCount() > 1) readRoundTripInput() else refreshActionMode()
            return true
        }
        return false
    }

    /**
     * Drag moves are consumed while the overlay handles them, but the refresh waits for ACTION_UP;
     * a drag of 40 move events followed by one up event refreshes once.
     */
    fun onTouchMove(event: MotionEvent): Boolean {
        if (!active) return false
        if (editRouteOverlay.onDrag(event, mapActivity.mapView)) {
            if (event.action == MotionEvent.ACTION_UP) {
                if (roundTripMode) readRoundTripInput() else refreshActionMode()
            }
            return true
        }
        return false
    }

    /**
     * Finishing leads to onDestroyActionMode, which auto-saves if the overlay has changes.
     */
    fun finishActionMode() {
        actionMode?.finish()
    }

    /**
     * The flag must be set before finish(), because onDestroyActionMode reads it during that call.
     */
    fun finishAndSkipSave() {
        suppressSave = true
        actionMode?.finish()
    }

    /**
     * The map is redrawn in every case; it is re-centred only when centerMap is true.
     */
    fun addWaypointAt(gp: AGeoPoint, centerMap: Boolean) {
        editRouteOverlay.addPoint(mapActivity.mapView, gp)
        refreshActionMode()
        val map = mapActivity.mapView
        if (centerMap) map.setMapCenter(gp)
        map.invalidateMap()
    }

    /**
     * The waypoint's name is stored under the "label" key on its geo point before the point is
     * added, and the map is always centred on it.
     */
    fun addWayPoint(wayPoint: WayPoint) {
        val gpWP = wayPoint.geoPoint
        gpWP.putData("label", wayPoint.name)

        addWaypointAt(gpWP, true)
    }

    /**
     * The ids match those added in onCreateActionMode; every known id returns true, and any other
     * id returns false so the event is passed on.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            2 -> {
                // The refresh runs only when the overlay reports that a point was actually
                // deleted.
                val changed = editRouteOverlay.deleteSelectedPoint(mapActivity.mapView)
                if (changed) { if (roundTripMode) readRoundTripInput() else refreshActionMode() }
                return true
            }
            3 -> {
                editRouteOverlay.reverseRoute(mapActivity.mapView)
                if (roundTripMode) readRoundTripInput() else refreshActionMode()
                return true
            }
            4 -> {
                editRouteOverlay.clearRoute(mapActivity.mapView)
                if (!roundTripMode) refreshActionMode()
                return true
            }
            1 -> {
                // Saves without ending the mode, so editing can continue.
                saveRoute(false)
                return true
            }
            5 -> {
                // redo and undo return false when their history is empty, in which case nothing is
                // refreshed.
                if (editRouteOverlay.redo()) {
                    if (roundTripMode) readRoundTripInput() else refreshActionMode()
                }
                return true
            }
            6 -> {
                if (editRouteOverlay.undo()) {
                    if (roundTripMode) readRoundTripInput() else refreshActionMode()
                }
                return true
            }
            7 -> {
                val f = WaypointPickerFragment()
                val args = Bundle()
                // The picker reads these arguments by key; the result is not handled in this
                // method.
                args.putInt("mode", 1)
                args.putInt("wp_limit", 100)
                args.putInt("reqCode", 24)
                f.arguments = args
                DialogHelper.showDialogFragment(mapActivity.supportFragmentManager, f)
                return true
            }
            8 -> {
                mapActivity.showRouteOptions()
                return true
            }
            9 -> {
                // request a route through the current points and show it as a track overlay
                CoroutineScope(Dispatchers.Main).launch {
                    // Written on the Default dispatcher and read on Main only after withContext
                    // returns, so the two accesses never overlap.
                    var geoPoints: List<AGeoPoint>? = null
                    // The route request and JSON parsing run off the main thread; with no points,
                    // nothing is requested and geoPoints stays null.
                    withContext(Dispatchers.Default) {
                        // Only JSONException is caught and logged; after it geoPoints stays null,
                        // so no track is drawn.
                        try {
                            if (editRouteOverlay.points.isNotEmpty()) {
                                val result = RouteApiClient.requestRoute(appContext, editRouteOverlay.points, 10.0)

                                if (result != null) {
                                    // The response must be a JSON object whose "result" object
                                    // holds an encoded polyline under "GPoly"; a missing key
                                    // throws JSONException.
                                    val resultJSON = JSONObject(result)
                                    val route = resultJSON.getJSONObject("result")
                                    val gPoly = route.getString("GPoly")
                                    geoPoints = PolylineDecoder().decode(gPoly)
                                }
                            }
                        } catch (e: JSONException) {
                            LogUtil.logException(e)
                        }
                    }

                    if (geoPoints != null) {
                        val map = mapActivity.mapView
                        val trackLayer = TrackLayer(appContext)
                        // The !! is needed because a var captured by the lambda can't be
                        // smart-cast after the null check.
                        trackLayer.setPoints(geoPoints!!)
                        map.addOverlay(trackLayer)
                        map.invalidateMap()
                    }
                }
                return true
            }
            10 -> {
                // Route calculation takes exactly a start and a target; with 3 points this shows
                // the toast instead.
                if (editRouteOverlay.getPointCount() == 2) {
                    val startPt = AGeoPoint(editRouteOverlay.points[0])
                    val targetPt = AGeoPoint(editRouteOverlay.points[1])

                    mapActivity.getRouteController()?.startRouteCalc(startPt, targetPt)

                    // Setting the flag first keeps onDestroyActionMode from saving the edited
                    // points while the calculation takes over.
                    suppressSave = true
                    finishActionMode()
                } else {
                    Toast.makeText(mapActivity, "We need exaclty 2 points.", Toast.LENGTH_SHORT).show()
                }

                return true
            }
            11 -> {
                val f = ConfirmDialogFragment()
                val args = Bundle()
                args.putString("title", "Routeprovider")
                // The message is the selected provider's name, or null when getSelectedProvider()
                // returns null; only the positive button is shown.
                args.putString("msg", RouteProviderManager.getInstance(appContext).getSelectedProvider()?.name)
                args.putBoolean("bt.neg.visible", false)
                f.arguments = args

                DialogHelper.showDialogFragment(mapActivity, f)
                return true
            }
        }

        return false
    }

    /**
     * Order matters: the edit overlay is assigned before the stored route is loaded into it and
     * before updateDistanceText reads its length.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Save, redo, undo and calculate are added disabled; onPrepareActionMode enables them from
        // the overlay's state.
        menu.add(Menu.NONE, 1, Menu.NONE, StringIds.save).setIcon(DrawableIds.icSave).setEnabled(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, 5, Menu.NONE, StringIds.redo).setIcon(DrawableIds.redo).setEnabled(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, 6, Menu.NONE, StringIds.undo).setIcon(DrawableIds.undo).setEnabled(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, 2, Menu.NONE, StringIds.deletePoint).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 7, Menu.NONE, StringIds.addWaypoint).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 3, Menu.NONE, StringIds.reverseRoute).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 4, Menu.NONE, StringIds.clearRoute).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 8, Menu.NONE, StringIds.routeOptions).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        // The route calculation (10) starts disabled; onPrepareActionMode enables it for exactly two points.
        menu.add(Menu.NONE, 10, Menu.NONE, StringIds.calculateRoute).setEnabled(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 9, Menu.NONE, StringIds.routeThroughPoints).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 11, Menu.NONE, StringIds.routeProvider).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        val view = mapActivity.layoutInflater.inflate(LayoutIds.editRouteActionMode, null)
        tvDist = view.findViewById<TextView>(ResourceIds.tvDist)
        mode.customView = view

        bottomSheetView = mapActivity.layoutInflater.inflate(
            LayoutIds.editRouteBottomSheet,
            mapActivity.mapContainer,
            false
        )
        cbKMLForDesktopOption = bottomSheetView.findViewById(ResourceIds.cbKMLForDesktopOption)
        progressBar = bottomSheetView.findViewById(ResourceIds.progressBar) as AProgressbar
        spinnerKMLForDesktopOption = bottomSheetView.findViewById(ResourceIds.spinnerKMLForDesktopOption)

        containerRoundTrip = bottomSheetView.findViewById(ResourceIds.containerRoundTrip)
        // The round trip controls start hidden.
        containerRoundTrip.setVisibility(View.GONE)
        cbRoundTrip = bottomSheetView.findViewById(ResourceIds.cbRoundTrip)
        spinnerRoundTripDistance = bottomSheetView.findViewById(ResourceIds.spinnerRoundTripDistance)

        val res = mapActivity.getResources()
        // A padded square with a grey background that starts hidden; the edit layer receives it
        // through setSpotView.
        spotView = ImageView(mapActivity)
        spotView.setBackgroundColor(Color.parseColor("#cccccc"))
        spotView.setVisibility(View.GONE)
        val spotViewPadding = res.getDimensionPixelSize(DimenIds.spotPadding)
        spotView.setPadding(
            spotViewPadding,
            spotViewPadding,
            spotViewPadding,
            spotViewPadding
        )

        val visibleRange = res.getDimensionPixelSize(DimenIds.spotSize)
        val spotLp = RelativeLayout.LayoutParams(visibleRange, visibleRange)
        spotLp.addRule(RelativeLayout.ALIGN_LEFT)
        // The top margin adds the padding to spotTopOffset, so the square sits that far below the
        // offset.
        spotLp.topMargin = mapActivity.getResources().getDimensionPixelSize(DimenIds.spotTopOffset) + spotViewPadding
        spotLp.leftMargin = spotViewPadding
        mapActivity.mapContainer.addView(spotView, spotLp)

        val mc = mapActivity.getOverlayManager()
        if (mc != null) {
            // Waypoint touch is blocked only when that overlay is ready, and the flag records that
            // it was blocked.
            if (mc.isOverlayReady(OverlayManager.OVERLAY_WAYPOINT)) {
                val wpOverlay =
                    mc.getOverlay(OverlayManager.OVERLAY_WAYPOINT) as WayPointLayer2
                wpOverlay.setTouchBlocked(true)
                waypointTouchBlocked = true
            }
            // The cast throws ClassCastException if the registered overlay is of another type;
            // passing this as listener gives the layer its MapViewProvider.
            val rrOverlay =
                mc.getOverlay(OverlayManager.OVERLAY_EDIT_ROUTE) as RouteEditLayer
            rrOverlay.setListener(this)
            rrOverlay.setSpotView(spotView)
            this@EditRouteActionMode.editRouteOverlay = rrOverlay
        }

        // -1 means a new route, so nothing is loaded.
        if (routeId != -1L) {
            val repo = RouteRepository.getInstance(mapActivity)
            routeRecord = repo.getRouteInfo(routeId)
            val routePts = repo.getRoutePoints(routeId)
            // A null or empty point list leaves the overlay empty, but routeRecord is still kept
            // for saving.
            if (routePts != null && routePts.isNotEmpty()) {
                val b = BBox84.fromPoints(routePts)
                val map = mapActivity.mapView
                val z = map.getZoomLevelForBBox(b)
                map.setMapCenter(b.getCenter())
                // Zooms one level further out than the level that fits the box; if the box fits at
                // 14, the map is set to 13.
                map.setZoomLevel(z - 1)
                editRouteOverlay.setRoute(routePts, routeId)
            }
        }


        updateDistanceText()

        mapActivity.hideMapControls()
        mapActivity.hideInfoViews()
        IntentTargetResolver[appContext].getFeatureManager(mapActivity.application).onFeatureUsed(appContext, 32768)
        active = true

        return true
    }

    /**
     * Saves first, while the edit overlay still holds the points, then unblocks waypoints, removes
     * the overlay, redraws and restores the views.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        if (editRouteOverlay.hasChanges() && !suppressSave) {
            saveRoute(true)
        }
        if (waypointTouchBlocked) {
            val mc = mapActivity.getOverlayManager()
            if (mc != null) {
                val wpOverlay =
                    mc.getOverlay(OverlayManager.OVERLAY_WAYPOINT) as WayPointLayer2
                wpOverlay.setTouchBlocked(false)
            }
        }
        // The finally block sets active to false even if removing the overlay or redrawing throws.
        try {
            val mc = mapActivity.getOverlayManager()
            mc?.removeOverlay(OverlayManager.OVERLAY_EDIT_ROUTE)

            val mapView = mapActivity.mapView
            mapView.invalidateMap()
            mapView.runGc()
        } finally {
            active = false
        }

        if (bottomSheetBehavior != null) {
            mapActivity.findViewById<LinearLayout?>(ResourceIds.bottomSheetContainer)?.removeView(bottomSheetView)
        }
        // Removes the spot view added in onCreateActionMode.
        mapActivity.mapContainer.removeView(spotView)

        mapActivity.showMapControls()
        mapActivity.showInfoViews()
    }

    /**
     * Runs after each invalidate: save needs changes, redo and undo need history, delete needs a
     * selected point, and calculate needs exactly two points.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        val saveItem = menu.findItem(1)
        saveItem?.setEnabled(editRouteOverlay.hasChanges())
        val redoItem = menu.findItem(5)
        redoItem?.setEnabled(editRouteOverlay.canRedo())
        val undoItem = menu.findItem(6)
        undoItem?.setEnabled(editRouteOverlay.canUndo())
        val deleteItem = menu.findItem(2)
        deleteItem?.setEnabled(editRouteOverlay.hasSelectedPoint())
        menu.findItem(10)?.setEnabled(editRouteOverlay.getPointCount() == 2)
        return true
    }

    /**
     * Stores the mode that is returned; if it is null, refreshActionMode and the finish methods do
     * nothing through it.
     */
    fun startActionMode() {
        actionMode = mapActivity.startSupportActionMode(this)
    }

    companion object
}
