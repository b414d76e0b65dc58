/*
 * Routes map gestures, the back key and dialog results on the map screen to whichever editing
 * mode, overlay or bottom sheet should take them. Each handler tries its candidates in a fixed
 * order and stops at the first that consumes the event, so in onTouchEvent route editing and
 * measuring receive every touch before any overlay does. Every bottom sheet goes through
 * showBottomSheet under one fragment tag, which keeps one sheet at a time, while the route
 * calculation and navigation fragments use their own tags in the map container. Mode state lives
 * in the nullable action-mode fields, and the is...Active checks read it from there. Tap
 * timestamps link onSingleTap, placeMarkerAt and onLongPress.
 */
package com.miberen.mapapp

import actionmode.AddWayPointActionMode
import app.routeedit.EditRouteActionMode
import actionmode.PoiActionMode
import actionmode.TrimBboxActionMode
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.location.Location
import android.os.Bundle
import android.view.MotionEvent
import androidx.appcompat.view.ActionMode
import androidx.preference.PreferenceManager
import com.miberen.mapapp.actionmodes.MeasureActionModeCallback
import com.miberen.mapapp.dlg.ExpandableListViewDialogFragment
import com.miberen.mapapp.layers.MapLocationMarkerOverlay
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.search.SearchResult
import com.miberen.navigation.NavigationUpdateInfo
import dialog.StoreRouteDialogFragment
import app.parse.ParseResult
import app.feature.info.FeatureInfoFragment
import app.feature.info.FeatureInfoSheet
import infosheet.LocationInfoFragment
import infosheet.PoiInfoFragment
import infosheet.RouteInfoFragment
import app.feature.info.SearchResultFragment
import infosheet.TrackInfoFragment
import app.feature.info.WaypointInfoFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import navsups.NavSupsFragment
import navsups.NavSupsHelper
import app.route.ui.RouteSheetFragment
import geo.Route
import data.WayPointManager
import app.coords.BitFlags
import app.coords.DialogHelper
import app.coords.DistanceFormatter
import app.coords.HttpRequestHelper
import app.coords.LogUtil
import app.coords.NetworkChecker
import app.coords.UnitFormatter
import app.coords.PendingIntentFlags
import app.coords.toGeoPoint

internal class MapTapController(private val activity: TileMapActivity) : CacheActionCallback {

    private val appContext: Context = activity.applicationContext
    private val mapView: ScreenTileMapView2 = activity.mapView
    /**
     * Whether a single tap places a marker. It is read from the "mrkr.lng_clck" preference in
     * init, defaults to false, and is updated by onPreferenceChanged.
     */
    private var longClickEnabled: Boolean
    /**
     * Both timestamps start at -1, so the first elapsed-time checks in isTapAllowed and
     * onLongPress subtract -1 from the current time and always pass their thresholds.
     */
    private var lastTapTime: Long = -1
    private var lastLongTapTime: Long = -1
    /**
     * Gives the haptic feedback when a tap hits a route, a measurement or the route sheet.
     */
    private val vibrator = PendingIntentFlags.getVibrator(appContext)

    /** The waypoint whose sheet was opened last; cleared when a sheet goes (FeatureInfoSheet.onSheetHidden). */
    var selectedWayPoint: WayPoint? = null
    private var navSupsFragment: NavSupsFragment? = null
    /**
     * Set when a marker is placed and reset to null whenever closeBottomSheet closes a sheet.
     */
    private var lastTappedPoint: AGeoPoint? = null

    /**
     * Set on ACTION_DOWN over a waypoint while route editing or measuring. While it is set, the
     * following non-down events are consumed until ACTION_UP or ACTION_CANCEL clears it.
     */
    private var draggedWayPoint: WayPoint? = null

    var addWayPointMode: ActionMode? = null
    /**
     * Kept next to its ActionMode so that onPreferenceChanged can refresh it when the coordinate
     * format changes.
     */
    private var addWayPointCallback: AddWayPointActionMode? = null
    var trimBboxMode: ActionMode? = null
    var routeMode: EditRouteActionMode? = null
        private set
    var measureCallback: MeasureActionModeCallback? = null
        private set
    var poiActionMode: ActionMode? = null

    init {
        longClickEnabled = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("mrkr.lng_clck", false)
    }

    companion object

    /**
     * POI mode is not counted here; only add-waypoint, route, measure and trim-bbox modes are.
     */
    fun hasActiveMode(): Boolean = isAddWayPointActive || isRouteActive || isMeasuring || isTrimBboxActive

    val isRouteActive: Boolean
        get() = routeMode?.isActive ?: false

    val isPoiActive: Boolean
        get() = poiActionMode != null

    fun finishTrimBbox() {
        trimBboxMode?.let { mode ->
            mode.finish()
            trimBboxMode = null
        }
    }

    fun updateNavSups(ctx: Context, navigationUpdateInfo: NavigationUpdateInfo) {
        // The cached fragment from showNavSupsFragment is preferred; otherwise the fragment is
        // looked up by its tag. If neither exists, the update is dropped.
        val frag = navSupsFragment ?: findNavSupsFragment()
        frag?.onNavigationUpdate(ctx, navigationUpdateInfo)
    }

    /**
     * Back is consumed by the first handler that applies, in this order: open sheet, add-waypoint,
     * trim-bbox, route editing, POI mode, route calculation sheet, then stopping navigation. Only
     * one of them runs per press.
     */
    fun onBackPressed(): Boolean {
        if (closeBottomSheet()) return true

        when {
            isAddWayPointActive -> {
                addWayPointMode?.finish()
                addWayPointMode = null
                return true
            }
            isTrimBboxActive -> {
                trimBboxMode?.finish()
                trimBboxMode = null
                return true
            }
            isRouteActive -> {
                routeMode?.finishActionMode()
                routeMode = null
                return true
            }

            isPoiActive -> {
                poiActionMode?.finish()
                poiActionMode = null
                return true
            }

            dismissRouteCalcFragment() -> return true

            else -> {
                // Without a tracking binder the state is 0, so no flag matches and navigation is
                // left alone; a running navigation (2112) is stopped.
                val stateValue = activity.getTrackingBinder()?.getStateValue() ?: 0
                if (BitFlags.hasFlagSet(stateValue, 2112)) {
                    val navSupsFragment = activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map")
                    if (navSupsFragment != null) {
                        activity.supportFragmentManager.beginTransaction()
                            .remove(navSupsFragment).commit()
                    }
                    this.navSupsFragment = null
                    activity.getTrackingBinder()?.stopNavigation()
                    return true
                }
                // Stored measurements are dismissed here, but the press still returns false and is
                // not consumed.
                if (isMeasuring) measureCallback?.dismissStoredMeasurements()
            }
        }
        return false
    }

    /**
     * Candidates are tried in order: route hit test, measurement hit test, the route sheet (its
     * tap check is switched off), then marker placement. Each hit vibrates and consumes the tap.
     */
    fun onSingleTap(x: Float, y: Float): Boolean {
        if (isRouteActive) {
            if (routeMode?.hitTestRoute(x, y) == true) {
                PendingIntentFlags.vibrate(vibrator)
                return true
            }
        }

        if (isMeasuring) {
            if (measureCallback?.isHit(x, y) == true) {
                PendingIntentFlags.vibrate(vibrator)
                return true
            }
        }

        if (isRouteSheetTapEnabled()) {
            val frag = findRouteSheetFragment()
            return if (frag?.shouldInterceptTouch(x, y) == true) {
                PendingIntentFlags.vibrate(vibrator)
                true
            } else {
                false
            }
        }

        // Trim-bbox and POI modes do not block marker placement; only route, add-waypoint and
        // measure modes do.
        if (this.longClickEnabled && !this.isRouteActive && !this.isAddWayPointActive && !this.isMeasuring) {
            placeMarkerAt(x, y)
            // Together with placeMarkerAt setting lastTapTime, this makes a long press within 3000
            // ms skip the POI lookup. Example: a tap at 10000 ms and a long press at 11500 ms give
            // 1500 ms, below both 2000 and 3000.
            lastLongTapTime = System.currentTimeMillis()
            return true
        }
        return false
    }

    fun onTouchEvent(e: MotionEvent): Boolean {
        val action = e.action and MotionEvent.ACTION_MASK

        // Every path in this branch returns, so while a route is being edited no trim-bbox, track,
        // route, POI or waypoint overlay sees touches. The measuring branch below behaves the same
        // way.
        if (isRouteActive) {
            if (action == MotionEvent.ACTION_DOWN) {
                // The own-location marker wins over a waypoint at the same spot, and its point is
                // added without the waypoint being tracked as dragged.
                findLocationUnderTouch(e)?.let { theLocation ->
                    routeMode?.addWaypointAt(theLocation.toGeoPoint(), false)
                    return true
                }
                findWayPointUnderTouch(e)?.let { theWP ->
                    routeMode?.addWaypointAt(theWP.geoPoint, false)
                    draggedWayPoint = theWP
                    return true
                }
            } else {
                if (draggedWayPoint != null) {
                    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                        draggedWayPoint = null
                        return true
                    } else if (e.action != MotionEvent.ACTION_DOWN) {
                        return true
                    }
                }
            }
            // Events not consumed by the cases above go to the route mode for its own move
            // handling, and its result decides whether the event is consumed.
            return routeMode?.onTouchMove(e) == true
        }

        if (isMeasuring) {
            if (action == MotionEvent.ACTION_DOWN) {
                findLocationUnderTouch(e)?.let { theLocation ->
                    measureCallback?.addPoint(theLocation.toGeoPoint(), false)
                    return true
                }
                findWayPointUnderTouch(e)?.let { theWP ->
                    measureCallback?.addPoint(theWP.geoPoint, false)
                    draggedWayPoint = theWP
                    return true
                }
            } else {
                if (draggedWayPoint != null) {
                    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                        draggedWayPoint = null
                        return true
                    } else if (e.action != MotionEvent.ACTION_DOWN) {
                        return true
                    }
                }
            }
            // Events not consumed by the cases above go to the measurement callback, as in the
            // route branch.
            return measureCallback?.handleTouchUp(e) == true
        }

        if (isTrimBboxActive) {
            val handled = activity.getOverlayManager()?.crosshairOverlay?.handleTouch(e, mapView)
            if (handled == true) return true
        }

        // Overlays are tried in the order tracks, routes, POIs, waypoints; the first one that
        // handles the event consumes it. A sheet opens only on ACTION_DOWN, so later events of the
        // same gesture are consumed without reopening it.
        activity.getOverlayManager()?.also { om ->
            if (om.isOverlayReady(OverlayManager.OVERLAY_TRACKS)) {
                om.trackOverlay?.also { ov ->
                    if (ov.onTouch(e)) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            with(ov.selectedId) {
                                // An id of -1 means nothing is selected, so no sheet is opened
                                // even though the event is consumed.
                                if (this != -1L) showTrackDetails(this)
                            }
                        }
                        return true
                    }
                }
            }
            if (om.isOverlayReady(OverlayManager.OVERLAY_ROUTE)) {
                om.routeOverlay?.also { ov ->
                    if (ov.handleTouch(e)) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            with(ov.getSelectedRouteId()) {
                                if (this != -1L) showRouteSheet(this)
                            }
                        }
                        return true
                    }
                }
            }

            om.poiOverlay?.also { ov ->
                if (ov.isEnabled) {
                    if (ov.handleTouch(e)) {
                        ov.getSelected()?.also { selectedResult ->
                            if (action == MotionEvent.ACTION_DOWN) {
                                showSearchResultSheet(selectedResult)
                            }
                        }
                        return true
                    }
                }
            }

            om.waypointOverlay?.also { ov ->
                if (ov.isEnabled) {
                    if (ov.handleTouch(e)) {
                        if (action == MotionEvent.ACTION_DOWN) {
                            ov.getFocused()?.also { focused ->
                                if (focused != selectedWayPoint) showFeatureSheet(focused.id)
                                selectedWayPoint = focused
                                mapView.invalidate()
                            }
                        }
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * The screen point is turned into a normalized geo point. It becomes the location marker's
     * route target and the new map centre, and its sheet is opened. lastTapTime is stamped first,
     * before the check that returns early when there is no overlay manager.
     */
    private fun placeMarkerAt(x: Float, y: Float) {
        lastTapTime = System.currentTimeMillis()
        val om = activity.getOverlayManager() ?: return
        val gp = AGeoPoint()
        mapView.pixelToGeo(x, y, gp)
        gp.normalize()
        (om.getOverlay(OverlayManager.OVERLAY_LOCATION_MARKER) as MapLocationMarkerOverlay).setRouteTarget(gp)
        mapView.setMapCenter(gp.latitude, gp.longitude)
        showGeoPointSheet(gp)
        lastTappedPoint = gp
    }

    /**
     * Order: route mode's tap-up handling, then measurement handling, then the own-location marker
     * (consumed even if its location is null), then closing an open sheet, then a network POI
     * lookup at the pressed point.
     */
    fun onLongPress(c: MotionEvent): Boolean {
        if (isRouteActive) {
            routeMode?.apply {
                if (onSingleTapUp(c)) return true
            }
        }
        if (isMeasuring) {
            measureCallback?.apply {
                if (handleTouch(c)) return true
            }
        }
        activity.getOverlayManager()?.locationOverlay?.also { locOverlay ->
            if (locOverlay.isEnabled && locOverlay.hitTest(c)) {
                locOverlay.location?.also { showLocationSheet(it) }
                return true
            }
        }

        if (isTapAllowed()) return true

        // The lookup runs only if more than 3000 ms have passed since a single tap placed a
        // marker, a network is available and the tiled overlay has tile source info. Without that
        // info, the press falls through to false.
        if (System.currentTimeMillis() - lastLongTapTime > 3000 && NetworkChecker.isNetworkAvailable(appContext)) {
            mapView.tiledOverlay?.tileSourceInfo?.also { tsi ->
                CoroutineScope(Dispatchers.Main).launch {
                    // URL building, the HTTP fetch and parsing run on the IO dispatcher. A null
                    // query URL or a null response body yields null, and nothing is shown.
                    val rv = withContext(Dispatchers.IO) {
                        val query = tsi.buildQueryUrl(AGeoPoint().apply {
                            mapView.pixelToGeo(c.x, c.y, this)
                        }, mapView.zoomLevel)
                        LogUtil.debug("firQuery: $query")
                        query?.let {
                            HttpRequestHelper().fetch(it).body()?.let { content ->
                                tsi.parseResponse(appContext, content)
                            }
                        }
                    }

                    rv?.also { result ->
                        if (result.isValid) {
                            showPoiBottomSheet(result)
                        }
                    }
                }
                // The press is reported as consumed as soon as the coroutine is launched, before
                // the result is known. Only a result whose isValid is true opens a POI sheet.
                return true
            }
        }
        return false
    }

    /**
     * Returns true only when more than 2000 ms have passed since the last marker placement and an
     * open sheet was actually closed. A long press that soon after a tap therefore leaves the
     * sheet open.
     */
    private fun isTapAllowed(): Boolean {
        if (System.currentTimeMillis() - lastTapTime > 2000) {
            if (closeBottomSheet()) return true
        }
        return false
    }

    /**
     * Only a FeatureInfoSheet counts as a sheet here. Its dismissSheet clears selectedWayPoint, so
     * the next tap on that waypoint reopens its sheet.
     */
    fun closeBottomSheet(): Boolean {
        val bSheet = activity.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")
        if (bSheet != null && bSheet is FeatureInfoSheet<*>) {
            lastTappedPoint = null
            bSheet.dismissSheet()
            mapView.invalidateMap()
            return true
        }
        return false
    }

    override fun onItemSelected(itemType: CacheActionListener.CacheActionType, requestCode: Int, vararg selectedIDs: Long) {
        when (requestCode) {
            // Request code 24 applies only while route editing is active, and 2318 only while
            // measuring. In both cases just the first of the selected waypoints is used, and an
            // empty or null list does nothing.
            24 -> {
                if (routeMode?.isActive == true) {
                    WayPointManager.getInstance(appContext).getWayPoints(selectedIDs)?.also { wplist ->
                        if (wplist.isNotEmpty()) routeMode?.addWayPoint(wplist.first())
                    }
                }
            }
            2318 -> if (measureCallback?.isActive() == true) {
                WayPointManager.getInstance(appContext).getWayPoints(selectedIDs)?.also { wplist ->
                    if (wplist.isNotEmpty()) measureCallback?.addPoint(wplist.first().geoPoint)
                }
            }
        }
    }

    fun showGeoPointSheet(gp: AGeoPoint) {
        val frag = FeatureInfoFragment()
        frag.arguments = Bundle().apply {
            putParcelable("gp", gp)
        }
        // showBottomSheet returns a sheet only when one of the same class is already shown. In
        // that case the existing sheet is refilled here; a newly added sheet gets its data from
        // the arguments and the call is skipped. The other show methods follow the same pattern.
        showBottomSheet(frag)?.also { fif ->
            if (fif is FeatureInfoFragment) fif.showFeatureInfo(appContext, gp)
        }
    }

    fun showFeatureSheet(featureId: Long) {
        val sheet = WaypointInfoFragment()
        sheet.arguments = Bundle().apply {
            putLong("featureId", featureId)
        }

        showBottomSheet(sheet)?.also { bottomSheetFrag ->
            if (bottomSheetFrag is WaypointInfoFragment) bottomSheetFrag.showFeatureInfo(appContext, featureId)
        }
    }

    fun showLocationSheet(currentLocation: Location) {
        val frag = LocationInfoFragment()
        frag.setPoi(currentLocation)
        showBottomSheet(frag)?.also { locationFrag ->
            if (locationFrag is LocationInfoFragment) locationFrag.showFeatureInfo(appContext, currentLocation)
        }
    }

    fun showStoreRouteDialog(discardable: Boolean, route: Route) {
        // The route object is handed over through RouteTransfer, while the bundle carries only its
        // id. The title depends on the id: -1 gives save_route, and any other id gives
        // update_route.
        RouteTransfer.setRoute(route)
        val routeInfo = route.info
        val frag = StoreRouteDialogFragment()
        frag.arguments = Bundle().apply {
            putBoolean("store_with_on_finish_listener", true)
            putString("title", appContext.getString(if (routeInfo.id == -1L) R.string.save_route else R.string.update_route))
            putString("name.sug", routeInfo.name)
            // A discardable route gets a discard button in place of the default negative text,
            // "cnclbl" set to false, and action 2312 instead of 2311.
            if (discardable) {
                putString("bt.neg.txt", appContext.getString(R.string.discard))
                putBoolean("cnclbl", false)
            }
            putInt("action", if (discardable) 2312 else 2311)
            putBundle("xtra", Bundle().apply {
                putLong("routeInfoId", routeInfo.id)
            })
        }
        DialogHelper.showDialogFragment(activity, frag)
    }

    private fun showPoiBottomSheet(poi: ParseResult) {
        val frag = PoiInfoFragment()
        frag.setPoi(poi)
        showBottomSheet(frag)?.also { poiFrag ->
            if (poiFrag is PoiInfoFragment) poiFrag.showFeatureInfo(appContext, poi)
        }
    }

    fun showSearchResultSheet(searchResult: SearchResult) {
        // The map is centred on the result even when an existing search-result sheet is reused.
        mapView.setMapCenter(searchResult.latitude, searchResult.longitude)
        val frag = SearchResultFragment()
        frag.arguments = Bundle().apply {
            putParcelable("searchResult", searchResult)
        }
        showBottomSheet(frag)?.also { searchResultFrag ->
            if (searchResultFrag is SearchResultFragment) searchResultFrag.showFeatureInfo(appContext, searchResult)
        }
    }

    private fun showTrackDetails(trackId: Long) {
        val frag = TrackInfoFragment()
        frag.arguments = Bundle().apply {
            putLong("trackId", trackId)
        }
        showBottomSheet(frag)?.also { trackInfoFrag ->
            if (trackInfoFrag is TrackInfoFragment) trackInfoFrag.showFeatureInfo(appContext, trackId)
        }
    }

    fun showRouteSheet(routeId: Long) {

        val routeFrag = RouteInfoFragment()
        routeFrag.arguments = Bundle().apply {
            putLong("routeId", routeId)
        }

        showBottomSheet(routeFrag)?.also { bottomSheetFrag ->
            if (bottomSheetFrag is RouteInfoFragment) bottomSheetFrag.showFeatureInfo(appContext, routeId)
        }

    }

    /**
     * Keeps one sheet under the "bottom_sheet_frag" tag. If a sheet of the same class is shown, it
     * is returned and the passed instance is dropped with no transaction. Otherwise transient UI
     * is hidden, the old sheet is told it is hidden (which clears selectedWayPoint) and removed,
     * the new one is added, and null is returned. Any exception from the transaction is logged and
     * null is returned.
     */
    private fun showBottomSheet(sheet: FeatureInfoSheet<*>): FeatureInfoSheet<*>? {

        try {
            val fm = activity.supportFragmentManager
            val ft = fm.beginTransaction()
            val frag = fm.findFragmentByTag("bottom_sheet_frag")
            if (frag != null) {
                if (frag.javaClass == sheet.javaClass) {
                    return frag as FeatureInfoSheet<*>
                }
                activity.hideTransientUi()
                if (frag is FeatureInfoSheet<*>) {
                    frag.onSheetHidden()
                }
                ft.remove(frag)
                ft.add(R.id.bottom_sheet_container, sheet, "bottom_sheet_frag")
            } else {
                activity.hideTransientUi()
                ft.add(R.id.bottom_sheet_container, sheet, "bottom_sheet_frag")
            }
            ft.commit()
        } catch (e: Exception) {
            LogUtil.logException(e)
        }

        return null
    }

    private val isTrackingActive: Boolean
        get() = BitFlags.hasFlagSet(activity.getTrackingBinder()?.getStateValue() ?: 0, 2112)

    // Tap handling on the route calculation sheet is switched off.
    private fun isRouteSheetTapEnabled(): Boolean = false

    private fun findRouteSheetFragment(): RouteSheetFragment? {
        val fm = activity.supportFragmentManager
        return fm.findFragmentByTag("frag_calc_route_on_map") as RouteSheetFragment?
    }

    fun startNewRoute() {
        closeBottomSheet()
        EditRouteActionMode(activity).apply {
            startActionMode()
            routeMode = this
        }
    }

    /**
     * An argument of -1 is the default and is passed unchanged to the measurement callback. This
     * path hides transient UI as well, which startMeasureForWayPoints does not.
     */
    fun startMeasure(l: Long = -1L) {
        closeBottomSheet()
        activity.hideTransientUi()
        MeasureActionModeCallback(activity, l).apply {
            startActionMode()
            measureCallback = this
        }
    }

    fun startMeasureForWayPoints(wpIds: LongArray) {
        closeBottomSheet()
        MeasureActionModeCallback(activity, -1L, wpIds).apply {
            startActionMode()
            measureCallback = this
        }
    }

    private val isAddWayPointActive: Boolean
        get() = addWayPointMode != null

    private val isTrimBboxActive: Boolean
        get() = trimBboxMode != null

    private val isMeasuring: Boolean
        get() = measureCallback?.isActive() ?: false

    fun startRouteCalc(startPoint: AGeoPoint, endPoint: AGeoPoint): Boolean {
        // When the prerequisites fail, nothing is stopped or added and false is returned.
        if (!checkNavigationPrerequisites()) return false

        // An active goto (16 or 512) is stopped. Route tracking is always stopped before the
        // calculation sheet is added.
        activity.getTrackingBinder()?.also { tBinder ->
            if (BitFlags.hasFlagSet(tBinder.getStateValue(), 16 or 512)) {
                tBinder.stopGoto()
            }
            tBinder.stopRouting()
        }

        closeBottomSheet()

        with(activity.supportFragmentManager) {
            val frag = RouteSheetFragment()
            frag.arguments = Bundle().apply {
                putParcelable("startPoint", startPoint)
                putParcelable("endPoint", endPoint)
            }

            beginTransaction().add(
                R.id.map_fragment_container, frag, "frag_calc_route_on_map"
            ).commit()
        }

        return true
    }

    /**
     * A fragment already present under the tag is reused and cached, so repeated calls never add a
     * second one.
     */
    fun showNavSupsFragment() {
        with(activity.supportFragmentManager) {
            val navSupsFrag = findFragmentByTag("frag_nav_sups_on_map")
            if (navSupsFrag == null) {
                NavSupsFragment().apply {
                    navSupsFragment = this
                    beginTransaction().add(R.id.map_fragment_container, this,
                            "frag_nav_sups_on_map").commit()
                }

            } else {
                navSupsFragment = navSupsFrag as NavSupsFragment
            }
        }
    }

    private fun findNavSupsFragment(): NavSupsFragment? = activity.supportFragmentManager.findFragmentByTag("frag_nav_sups_on_map") as NavSupsFragment?

    fun stopNavSups(): Boolean {
        // Both stop and resume return true whenever tracking is active, even if no navigation
        // fragment is found to act on.
        if (isTrackingActive) {
            findNavSupsFragment()?.also { frag ->
                frag.stopNavSups()
            }
            return true
        }
        return false
    }

    fun resumeNavSups(): Boolean {
        if (isTrackingActive) {
            findNavSupsFragment()?.also { frag ->
                frag.resumeNavSups()
            }
            return true
        }
        return false
    }

    /**
     * The cache is cleared first so that updateNavSups stops using the reference. The fragment
     * found by tag is released and then removed.
     */
    fun removeNavSupsFragment() {
        navSupsFragment = null
        val navSupsFrag = findNavSupsFragment()
        if (navSupsFrag != null) {
            navSupsFrag.releaseNavSups()
            with(activity.supportFragmentManager) {
                beginTransaction().remove(navSupsFrag).commit()
            }
        }
    }

    /**
     * With no tracking binder, or with any bit of 1920 set in its state, false is returned without
     * requesting prerequisites; otherwise whether they are met (location permission and provider).
     */
    fun checkNavigationPrerequisites(): Boolean {

        activity.getTrackingBinder()?.also { tBinder ->
            if (BitFlags.hasFlagSet(tBinder.getStateValue(), 1920)) {
                return false
            }
        } ?: return false

        return NavSupsHelper.requestPrerequisites(appContext)
    }

    fun startPoiActionMode() {
        closeBottomSheet()
        // startSupportActionMode can return null; in that case isPoiActive stays false. The same
        // holds for the trim-bbox and add-waypoint modes.
        poiActionMode = activity.startSupportActionMode(PoiActionMode(activity))
    }

    /**
     * Returns null when there is no overlay manager or waypoint overlay, or when that overlay is
     * disabled. findLocationUnderTouch applies the same rules to the location overlay and also
     * requires a hit.
     */
    private fun findWayPointUnderTouch(event: MotionEvent): WayPoint? {
        activity.getOverlayManager()?.also { om ->
            val wpOverlay = om.waypointOverlay ?: return null
            if (!wpOverlay.isEnabled) return null
            return wpOverlay.findWayPointAt(event.x, event.y)
        }
        return null
    }

    private fun findLocationUnderTouch(event: MotionEvent): Location? {
        activity.getOverlayManager()?.also { om ->
            val locOverlay = om.locationOverlay ?: return null
            if (!locOverlay.isEnabled) return null
            if (locOverlay.hitTest(event)) {
                return locOverlay.location
            }
        }
        return null
    }

    fun dismissRouteCalcFragment(): Boolean {
        with(activity.supportFragmentManager) {
            val recalcFrag = findFragmentByTag("frag_calc_route_on_map")
            // Once the fragment is present, the press is consumed either way: by the fragment's
            // own overlays, or by removing the fragment.
            if (recalcFrag != null) {
                // We first check with the fragment if the 'back' action was handled.
                if ((recalcFrag as RouteSheetFragment).dismissOverlays()) {
                    return true
                }

                beginTransaction()
                        .remove(recalcFrag)
                        .commit()
                return true
            }
            return false
        }
    }

    fun startTrimBbox(rect: RectF? = null) {
        closeBottomSheet()
        trimBboxMode = activity.startSupportActionMode(TrimBboxActionMode(activity, rect))
        // Redraws the map so the trim overlay appears at once.
        mapView.invalidateMap()
    }

    fun startRoute(routeId: Long) {
        closeBottomSheet()
        EditRouteActionMode(activity, routeId).apply {
            startActionMode()
            routeMode = this
        }
    }

    fun startAddWayPoint() {
        closeBottomSheet()
        addWayPointCallback = AddWayPointActionMode(activity)
        addWayPointMode = activity.startSupportActionMode(addWayPointCallback!!)
    }

    /**
     * Only the add-waypoint, trim-bbox and route flags, plus the route id when a route is active,
     * are written. The route id is read through routeMode, which isRouteActive has just shown to
     * be non-null.
     */
    fun saveActionModes(outState: Bundle) {
        outState.putBoolean("am.addwp.active", addWayPointMode != null)
        outState.putBoolean("am.trimbbox.active", trimBboxMode != null)

        outState.putBoolean("am.route.active", isRouteActive)
        if (isRouteActive) outState.putLong("am.route.route_id", routeMode!!.routeId)
    }

    fun restoreActionModes(savedInstanceState: Bundle) {
        // The first true flag wins, in the order trim-bbox, add-waypoint, route, so at most one
        // mode is restarted. Example: if both trim-bbox and route were saved as active, only
        // trim-bbox restarts.
        when {
            savedInstanceState.containsKey("am.trimbbox.active") && savedInstanceState
                    .getBoolean("am.trimbbox.active") -> startTrimBbox()

            savedInstanceState.containsKey("am.addwp.active") && savedInstanceState
                    .getBoolean("am.addwp.active") -> startAddWayPoint()

            savedInstanceState.containsKey("am.route.active") && savedInstanceState
                    .getBoolean("am.route.active") -> {
                startRoute(savedInstanceState.getLong("am.route.route_id"))
            }
        }
    }

    fun onPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "mrkr.lng_clck" -> longClickEnabled = sharedPreferences.getBoolean(key, false)
            "pref_def_coord_format", "pref_def_coord_ref" -> if (isAddWayPointActive) addWayPointCallback?.refresh()
        }
    }

    fun onUnitSelected(requestCode: Int, selected: ExpandableListViewDialogFragment.RetValue, intent: Intent?) {
        when (requestCode) {
            // Codes 4565 and 4566 set the length and area unit of the current measurement and
            // recompute its values; they return early when no measurement exists. CUSTOM is passed
            // on as null settings, and any other unit is wrapped in DistanceSettings.
            4565 -> (measureCallback ?: return).also { measureCallback ->
                with((selected as MeasureActionModeCallback.RetValueUnit).unit) {
                    measureCallback.setLengthUnit(if (this != DistanceFormatter.Unit.CUSTOM) UnitFormatter.DistanceSettings(this) else null)
                }
                measureCallback.updateValues()
            }
            4566 -> (measureCallback ?: return).also { measureCallback ->
                with((selected as MeasureActionModeCallback.RetValueUnit).unit) {
                    measureCallback.setAreaUnit(if (this != DistanceFormatter.Unit.CUSTOM) UnitFormatter.DistanceSettings(this) else null)
                }
                measureCallback.updateValues()
            }
            // "search nearby": the picked category around the point of the sheet
            @Suppress("DEPRECATION")
            2317 -> activity.runSearch((selected as ExpandableListViewDialogFragment.RetValueString).value, intent?.getParcelableExtra("searchLoc"))
        }
    }

}
