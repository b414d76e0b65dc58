/*
 * Keeps at most one instance of each map layer type, keyed by integer type ids, creating each on
 * first request, attaching it to the MapView, and detaching and sometimes releasing it on removal.
 * getOrCreateOverlay and removeOverlay are the two central paths; other methods resolve ids
 * through them, read the instance fields they fill, or map a layer back to its id with
 * overlayTypeOf. Service state bit flags add or drop the live track, goto and route layers,
 * location fixes go to the visible location-aware layers, preference changes restyle existing
 * layers, and waypoint and track cache callbacks update their layers. The set of attached layers
 * survives recreation as a list of type ids in a Bundle, plus each layer's own state under a
 * "layer<id>" key. Construction registers a preference listener and creating the waypoint or track
 * layer registers cache listeners, so unregisterListeners has to be called once the manager is
 * finished.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.res.Resources
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.RemoteException
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import app.coords.BitFlags
import app.coords.LogUtil
import data.WayPointManager
import app.routes.TrackManager
import com.miberen.mapapp.CacheActionListener.CacheActionType
import com.miberen.mapapp.MapIconDrawer.MapIcon2
import com.miberen.mapapp.layers.CoordsDisplayLayer
import com.miberen.mapapp.layers.CrosshairLayer
import com.miberen.mapapp.layers.BoundingBoxLayer
import com.miberen.mapapp.layers.MapLocationMarkerOverlay
import com.miberen.mapapp.layers.GDFeaturesOverlay
import com.miberen.mapapp.layers.LabelLayer
import com.miberen.mapapp.layers.LocationOverlay
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.layers.PoiOverlay
import com.miberen.mapapp.layers.ScaleBarLayer
import com.miberen.mapapp.layers.SurfaceImageOverlay
import com.miberen.mapapp.layers.TargetDistanceLayer
import com.miberen.mapapp.layers.TrackLayer2
import com.miberen.mapapp.layers.DeviceTrackLayer
import com.miberen.mapapp.layers.CrosshairOverlay
import com.miberen.mapapp.layers.WayPointLayer2
import com.miberen.mapapp.layers.WaypointLabelOverlay
import com.miberen.mapapp.layers.WayPointLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Orientation
import com.miberen.navigation.NavigationUpdateInfo
import common.CommonColors
import common.CommonDimens
import res.CommonStrings
import navigation.NavigationOverlay
import navigation.TripOverlay
import sharedres.ResDimens

/**
 * Object to manage [MapLayer]s for the [MapView].
 */
class OverlayManager(
    ctx: Context,
    private val mapView: MapView,
    private val overlayStore: OverlayStore? = null
) : CacheActionListener, OnSharedPreferenceChangeListener {

    /**
     * Layers built here and the manager singletons this class registers with get the application
     * context rather than the ctx passed to the constructor.
     */
    private val appContext = ctx.applicationContext
    /**
     * Default shared preferences supply the layer styles; this same instance is listened to from
     * init until unregisterListeners.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
    /**
     * Each nullable layer field holds the single instance of one overlay type. Null means it was
     * never created or has been removed: getOrCreateOverlay fills the field and removeOverlay
     * clears it. The features and waypoint label layers are kept in overlayStore instead.
     */
    private var centerOverlay: DeviceTrackLayer? = null

    private var locationMarkerOverlay: MapLocationMarkerOverlay? = null
    private var measurementOverlay: Measurement? = null
    /**
     * The public layer properties can be read from outside but are assigned only in
     * getOrCreateOverlay and removeOverlay.
     */
    var poiOverlay: PoiOverlay? = null
        private set
    private var labelOverlay: LabelLayer? = null

    private var crosshairLayer: CrosshairLayer? = null
    var waypointOverlay: WayPointLayer2? = null
        private set
    var trackOverlay: TrackLayer2? = null
        private set
    private var liveTrackOverlay: AbstractLocationLayer? = null
    var locationOverlay: LocationOverlay? = null
        private set
    private var gotoOverlay: TargetDistanceLayer? = null
    var routeOverlay: RouteLayer? = null
        private set
    private var navigationOverlay: NavigationOverlay? = null
    private var tripOverlay: TripOverlay? = null
    private var scaleBarOverlay: ScaleBarLayer? = null
    private var gridOverlay: GridOverlay? = null
    private var surfaceOverlay: SurfaceImageOverlay? = null
    private var compassOverlay: ExtraLayer? = null
    private var centerCoordsOverlay: CoordsDisplayLayer? = null
    private var bboxOverlay: BoundingBoxLayer? = null
    var crosshairOverlay: CrosshairOverlay? = null
        private set
    var markerOverlay: WayPointLayer? = null
        private set
    /**
     * The route being edited. getOrCreateOverlay attaches a kept instance again whenever the map
     * holds no RouteEditLayer.
     */
    private var pendingRouteOverlay: RouteEditLayer? = null

    /**
     * These guards make sure each cache manager receives this listener at most once. removeOverlay
     * leaves them set; only unregisterListeners resets them.
     */
    private var waypointListenerRegistered = false
    private var trackListenerRegistered = false

    init {
        // The manager hears every preference change from construction on. Nothing in this class
        // registers it again after unregisterListeners.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Runs whenever the track layer is created. Because removeOverlay does not reset the flag,
     * building a fresh track layer after a removal does not add a second listener to TrackManager.
     */
    private fun registerTrackListener() {
        if (!trackListenerRegistered) {
            TrackManager.getInstance(appContext).addListener(this)
            trackListenerRegistered = true
        }
    }

    /**
     * The waypoint counterpart of registerTrackListener, called when the waypoint layer is
     * created.
     */
    private fun registerWaypointListener() {
        if (!waypointListenerRegistered) {
            WayPointManager.getInstance(appContext).addListener(this)
            waypointListenerRegistered = true
        }
    }

    /**
     * Looks the managers up with instanceOrNull and skips removal when that yields null. It then
     * clears the flags, so a later layer creation registers again. The preference listener is
     * dropped for good, because only init registers it.
     */
    fun unregisterListeners() {
        if (waypointListenerRegistered) {
            val siMgr = WayPointManager.instanceOrNull()
            siMgr?.removeListener(this)
            waypointListenerRegistered = false
        }
        if (trackListenerRegistered) {
            val trkMgr = TrackManager.instanceOrNull()
            trkMgr?.removeListener(this)
            trackListenerRegistered = false
        }
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Forwards only to an existing, visible route layer; unlike getOverlay it never creates one.
     * The local copy lets the null check and the visibility check apply to one stable reference.
     */
    fun setRouteTarget(newRoutePoint: AGeoPoint) {
        val routeOverlay = routeOverlay
        if (routeOverlay != null && routeOverlay.isVisible) {
            routeOverlay.setCurrentPoint(newRoutePoint)
        }
    }

    /**
     * Remove an overlay from the map by ID.
     */
    fun removeOverlay(which: Int) {
        // The type id picks a branch. Each branch returns early when its layer is absent, detaches
        // the layer and nulls its field, so the next getOrCreateOverlay builds a fresh instance.
        // The waypoint, track, live track, location, edit route, measurement, navigation, trip and
        // surface branches also call release(). Unknown ids reach else and return without touching
        // the map.
        val removed: Boolean

        when (which) {
            OVERLAY_CROSSHAIR -> {
                if (crosshairLayer == null) return
                crosshairLayer!!.isVisible = false
                removed = mapView.removeOverlay(crosshairLayer!!)
                crosshairLayer = null
            }
            OVERLAY_WAYPOINT -> {
                if (waypointOverlay == null) return
                removed = mapView.removeOverlay(waypointOverlay!!)
                waypointOverlay!!.release()
                waypointOverlay = null
            }
            OVERLAY_TRACKS -> {
                if (trackOverlay == null) return
                removed = mapView.removeOverlay(trackOverlay!!)
                trackOverlay!!.release()
                trackOverlay = null
            }
            OVERLAY_LIVETRACK -> {
                if (liveTrackOverlay == null) return
                removed = mapView.removeOverlay(liveTrackOverlay!!)
                liveTrackOverlay!!.release()
                liveTrackOverlay = null
            }
            OVERLAY_MY_LOCATION_2 -> {
                if (locationOverlay == null) return
                removed = mapView.removeOverlay(locationOverlay!!)
                locationOverlay!!.release()
                locationOverlay = null
            }
            OVERLAY_GOTO -> {
                if (gotoOverlay == null) return
                removed = mapView.removeOverlay(gotoOverlay!!)
                gotoOverlay = null
            }
            OVERLAY_BBOX -> {
                if (bboxOverlay == null) return
                removed = mapView.removeOverlay(bboxOverlay!!)
                bboxOverlay = null
            }
            OVERLAY_CROSSHAIR2 -> {
                if (crosshairOverlay == null) return
                removed = mapView.removeOverlay(crosshairOverlay!!)
                crosshairOverlay = null
            }
            OVERLAY_EDIT_ROUTE -> {
                if (pendingRouteOverlay == null) return
                mapView.removeOverlay(pendingRouteOverlay!!)
                pendingRouteOverlay!!.release()
                pendingRouteOverlay = null
                // The edit route, navigation and trip branches return directly, so removing them
                // never triggers the redraw at the end.
                return
            }
            OVERLAY_ROUTE -> {
                if (routeOverlay == null) return
                removed = mapView.removeOverlay(routeOverlay!!)
                routeOverlay = null
            }
            OVERLAY_SCALE_BAR -> {
                if (scaleBarOverlay == null) return
                removed = mapView.removeOverlay(scaleBarOverlay!!)
                scaleBarOverlay = null
            }
            OVERLAY_GRID -> {
                if (gridOverlay == null) return
                removed = mapView.removeOverlay(gridOverlay!!)
                gridOverlay = null
            }
            OVERLAY_MRKR_LABELS -> {
                if (markerOverlay == null) return
                removed = mapView.removeOverlay(markerOverlay!!)
                markerOverlay = null
            }
            OVERLAY_LOCATION_MARKER -> {
                if (locationMarkerOverlay == null) return
                removed = mapView.removeOverlay(locationMarkerOverlay!!)
                locationMarkerOverlay = null
            }
            OVERLAY_MEASUREMENT -> {
                if (measurementOverlay == null) return
                removed = mapView.removeOverlay(measurementOverlay!!)
                measurementOverlay!!.release()
                measurementOverlay = null
            }
            OVERLAY_FEATURES -> {
                // The features and waypoint label layers live in the shared overlayStore. Without
                // a store there is nothing to remove, and the store's field is cleared instead of
                // a field here.
                if (overlayStore == null) return
                if (overlayStore.featuresOverlay == null) return
                removed = mapView.removeOverlay(overlayStore.featuresOverlay!!)
                overlayStore.featuresOverlay = null
            }
            OVERLAY_POI -> {
                if (poiOverlay == null) return
                removed = mapView.removeOverlay(poiOverlay!!)
                poiOverlay = null
            }
            OVERLAY_NAVIGATION -> {
                if (navigationOverlay == null) return
                mapView.removeOverlay(navigationOverlay!!)
                navigationOverlay!!.release()
                navigationOverlay = null
                return
            }
            OVERLAY_TRIP -> {
                if (tripOverlay == null) return
                mapView.removeOverlay(tripOverlay!!)
                tripOverlay!!.release()
                tripOverlay = null
                return
            }
            OVERLAY_WAYPOINTS -> {
                if (overlayStore == null) return
                if (overlayStore.waypointsOverlay == null) return
                removed = mapView.removeOverlay(overlayStore.waypointsOverlay!!)
                overlayStore.waypointsOverlay = null
            }
            OVERLAY_SURFACE -> {
                if (surfaceOverlay == null) return
                removed = mapView.removeOverlay(surfaceOverlay!!)
                surfaceOverlay!!.release()
                surfaceOverlay = null
            }
            OVERLAY_COMPASS -> {
                if (compassOverlay == null) return
                removed = mapView.removeOverlay(compassOverlay!!)
                compassOverlay = null
            }
            OVERLAY_COORDS -> {
                if (centerCoordsOverlay == null) return
                removed = mapView.removeOverlay(centerCoordsOverlay!!)
                centerCoordsOverlay = null
            }
            OVERLAY_LABEL -> {
                if (labelOverlay == null) return
                removed = mapView.removeOverlay(labelOverlay!!)
                labelOverlay = null
            }
            OVERLAY_DEVICE_CENTER -> {
                // This branch has no early return. With no device center layer, removed is false,
                // the field stays null and no redraw follows.
                removed = centerOverlay?.let { mapView.removeOverlay(it) } ?: false
                centerOverlay = null
            }
            else -> return
        }

        // A redraw is requested only when the map reports that it actually dropped the layer.
        if (removed) {
            mapView.invalidate()
        }
    }

    /**
     * Reverses saveOverlays. Each saved type id is created through getOverlay, which also attaches
     * the layer, and then gets its state from the "layer<id>" key. Ids that getOverlay cannot
     * build, such as features without a store, are skipped.
     */
    fun restoreOverlays(ctx: Context, savedInstanceState: Bundle) {
        // A Bundle with no "overlays" list restores no layers, but the store layers below are
        // still attached.
        val overlays = savedInstanceState.getIntegerArrayList("overlays")
        overlays?.forEach { overlayId ->
            getOverlay(overlayId)?.let { mapLayer ->
                mapLayer.restoreState(ctx, savedInstanceState, layerKey(overlayId))
                // A restored track layer exposes restoredIds, one track id per slot. Each id is
                // reloaded from TrackManager and colored by its slot index through trackColorFor,
                // so slots 0, 4 and 8 take the preference color and slot 5 gets track2.
                val trackOverlay = mapLayer as? TrackLayer2
                trackOverlay?.restoredIds?.let { trackIds ->
                    val trkMgr = TrackManager.getInstance(ctx)
                    for (i in trackIds.indices) {
                        val tid = trackIds[i]
                        // Slots holding -1 are skipped. The index still advances, so the tracks
                        // after them keep the colors of their own slots.
                        if (tid != -1L) {
                            // A track that TrackManager no longer returns is dropped without
                            // notice.
                            trkMgr.getTrack(tid)?.let { trk ->
                                trackOverlay.addTrack(trk, trackColorFor(prefs, ctx, i))
                            }
                        }
                    }
                }

            }
        }

        // After the saved layers are restored, the store's features and waypoint label layers are
        // added to the map at ground level.
        overlayStore?.let {
            it.featuresOverlay?.let { overlay -> mapView.addOverlay(overlay, MapView.Position.GROUND) }
            it.waypointsOverlay?.let { overlay -> mapView.addOverlay(overlay, MapView.Position.GROUND) }
        }
    }

    /**
     * Only waypoint changes are handled. Each id is re-read and pushed into the waypoint layer,
     * and one redraw follows the whole batch. An empty array, or any other item type, does
     * nothing.
     */
    override fun onItemsChanged(type: CacheActionType, ids: LongArray) {
        when (type) {
            CacheActionType.WAYPOINT -> {
                if (ids.isNotEmpty()) {
                    ids.forEach { id -> addWaypointToOverlay(appContext, id) }
                    mapView.invalidate()
                }
            }
            else -> {}
        }
    }

    /**
     * Writes one type id per saved layer to "overlays" and each layer's own state under
     * layerKey(id), which restoreOverlays reads back in the same order. Layers whose class has no
     * type id (-1) are left out.
     */
    fun saveOverlays(outState: Bundle) {
        // Save the state of each overlay whose type can be restored.
        val rasters = mapView.mapOverlays
        val openStreetMapViewOverlay = mapView.viewOverlays

        // Map overlays come before view overlays. That fixes the order of ids in the list, and so
        // the order in which restoreOverlays creates the layers.
        val overlays = ArrayList<MapLayer>()
        overlays.addAll(rasters)
        overlays.addAll(openStreetMapViewOverlay)

        val idList = ArrayList<Int>()
        // Classes are compared exactly. Crosshair, scale bar and surface image layers are never
        // saved, so the surface image layer is not restored.
        overlays.forEach { mapOverlay ->
            when (mapOverlay.javaClass) {
                CrosshairLayer::class.java,
                ScaleBarLayer::class.java,
                SurfaceImageOverlay::class.java -> {}

                else -> {
                    val id = overlayTypeOf(mapOverlay.javaClass)
                    if (id != -1) {
                        mapOverlay.saveState(outState, layerKey(id))
                        idList.add(id)
                    }
                }
            }
        }
        outState.putIntegerArrayList("overlays", idList)
    }

    /**
     * Adds or removes an overlay.
     *
     * @return If the overlay was removed.
     */
    fun setOverlayVisible(k: MapLayer?, visible: Boolean): Boolean {
        // A null layer returns false and has no effect. Hiding a surface image layer removes and
        // releases it through removeOverlay and returns true. Otherwise only isVisible changes, a
        // redraw follows and the result is false, so a hidden layer stays attached.
        if (k == null) return false
        if (!visible) {
            // for some overlays we have to clean up when they get disabled
            val id = overlayTypeOf(k.javaClass)
            when (id) {
                OVERLAY_SURFACE -> {
                    removeOverlay(id)
                    return true
                }
            }
        }
        k.isVisible = visible
        mapView.invalidate()

        return false
    }

    /**
     * Reads serviceState as bit flags and adjusts three groups in turn: the live track, then the
     * goto target, then the route point. It then ensures the location layer when bit 4096 is set
     * and clears its orientation when the state is zero. getOverlay creates missing layers, so a
     * set bit can add a layer to the map as a side effect.
     */
    fun onServiceStateChanged(
        binder: TrackingService.TrackingBinder?,
        serviceState: Int,
        changedMask: Int,
    ) {

        // Bit 128 is tested before 256, so when both are set only onTrackingStarted runs. The
        // non-null cast relies on getOverlay creating the live track layer when it is absent.
        if (BitFlags.hasFlagSet(serviceState, 128)) {
            (getOverlay(OVERLAY_LIVETRACK) as AbstractLocationLayer).onTrackingStarted()
            // Handling bit 128 also makes sure the location layer exists.
            getOrCreateOverlay(OVERLAY_MY_LOCATION_2)
        } else if (BitFlags.hasFlagSet(serviceState, 256)) {
            (getOverlay(OVERLAY_LIVETRACK) as AbstractLocationLayer).onTrackingPaused()
        } else if (!BitFlags.hasFlagSet(serviceState, 2)) {
            // Reached when 128, 256 and 2 are all clear. Checking isOverlayReady first avoids
            // getOverlay, which would create the live track layer only to remove it again.
            if (isOverlayReady(OVERLAY_LIVETRACK)) {
                removeOverlay(OVERLAY_LIVETRACK)
            }
        }

        /*
        handle navigation specific tasks
         */
        if (BitFlags.hasFlagSet(serviceState, 512)) {
            // Without a binder, bit 512 does nothing, and the goto layer keeps whatever target it
            // already had.
            if (binder != null) {
                try {
                    val gotoTarget = binder.getNextStopLocation()
                    val gotoName = binder.getNextStopName()
                    // The target is set only when the location and the name are both non-null. The
                    // location layer is ensured either way, unless one of the binder calls throws;
                    // RemoteException is logged and not rethrown.
                    if (gotoTarget != null && gotoName != null) {
                        (getOverlay(OVERLAY_GOTO) as TargetDistanceLayer).setTarget(gotoTarget, gotoName)
                    }
                    getOrCreateOverlay(OVERLAY_MY_LOCATION_2)
                } catch (ie: RemoteException) {
                    LogUtil.logExceptionTagged(ie)
                }
            }
        } else if (!BitFlags.hasFlagSet(serviceState, 16) && isOverlayReady(OVERLAY_GOTO)) {
            // With 512 clear, the goto layer is removed only when bit 16 is clear as well. With 16
            // set it stays on the map with its last target.
            removeOverlay(OVERLAY_GOTO)
        }

        // For bit 1024, getOverlay creates the route layer if needed before the point is set. When
        // 1024 and 32 are both clear, an existing route layer stays attached and only its current
        // point is cleared.
        if (BitFlags.hasFlagSet(serviceState, 1024)) {
            try {
                // A null binder yields a null route point, so nothing is changed in that case.
                val routePoint = binder?.getRoutePointValue()
                if (routePoint != null) {
                    (getOverlay(OVERLAY_ROUTE) as RouteLayer?)?.setCurrentPoint(routePoint)
                }
            } catch (ie: RemoteException) {
                LogUtil.logExceptionTagged(ie)
            }

        } else if (!BitFlags.hasFlagSet(serviceState, 32) && isOverlayReady(OVERLAY_ROUTE)) {
            (getOverlay(OVERLAY_ROUTE) as RouteLayer).setCurrentPoint(null)
        }

        if (BitFlags.hasFlagSet(serviceState, 4096)) {
            getOrCreateOverlay(OVERLAY_MY_LOCATION_2)
        }

        // Only a state of exactly zero clears the location layer's orientation; the layer itself
        // stays on the map.
        if (serviceState == 0) {
            locationOverlay?.setOrientation(null)
        }
    }

    /**
     * Removes all overlays not needed for the given service state.
     */
    @Synchronized
    fun retainOverlays(stateFlag: Int) {
        // Builds the set of type ids to keep from three masks. Each mask combines two bits that
        // onServiceStateChanged tests one by one: 528 is 512 plus 16, 130 is 128 plus 2, and 1056
        // is 1024 plus 32. Every matching group also keeps the location layer.
        val retainS = HashSet<Int>()

        if (BitFlags.hasFlagSet(stateFlag, 528)) {
            retainS += OVERLAY_GOTO
            retainS += OVERLAY_MY_LOCATION_2
        }
        if (BitFlags.hasFlagSet(stateFlag, 130)) {
            retainS.add(OVERLAY_LIVETRACK)
            retainS.add(OVERLAY_MY_LOCATION_2)
        }
        if (BitFlags.hasFlagSet(stateFlag, 1056)) {
            retainS.add(OVERLAY_ROUTE)
            retainS.add(OVERLAY_MY_LOCATION_2)
        }

        // The crosshair, scale bar and edit route types are always kept, whatever the flags. With
        // stateFlag 0, only these three survive.
        retainS += HIDDEN_OVERLAY_TYPES

        // Working on a copy means the loop does not walk a list that removeOverlay changes as it
        // detaches layers.
        val current = ArrayList<MapLayer>()
        current.addAll(mapView.mapOverlays)
        current.addAll(mapView.viewOverlays)
        var needUpdate = false
        current.forEach { mapLayer ->
            val overlayType = overlayTypeOf(mapLayer.javaClass)

            // Every attached layer whose type is not retained goes to removeOverlay. That includes
            // layers of unknown class, whose -1 id removeOverlay ignores; needUpdate is still set
            // for them, so one redraw follows.
            if (!retainS.contains(overlayType)) {
                removeOverlay(overlayType)
                needUpdate = true
            }
        }
        if (needUpdate) {
            mapView.invalidate()
        }
    }

    /**
     * A null layer gets the unnamed title. A layer's own non-null getTitle wins; otherwise the
     * title comes from its type id.
     */
    fun getOverlayTitle(ctx: Context, k: MapLayer?): String {
        if (k == null) return MessageFormatter.getString(ctx, CommonStrings.unnamedOverlay)
        k.getTitle(ctx)?.let { return it }

        val overlayType = overlayTypeOf(k.javaClass)
        val id = when (overlayType) {
            OVERLAY_LIVETRACK -> ResourceIds.liveTrack
            OVERLAY_MY_LOCATION_2 -> CommonStrings.myLocation
            OVERLAY_GOTO -> ResourceIds.gotoTarget
            OVERLAY_EDIT_ROUTE,
            OVERLAY_ROUTE -> ResourceIds.route

            OVERLAY_GRID -> ResourceIds.grid
            OVERLAY_MRKR_LABELS,
            OVERLAY_LOCATION_MARKER -> ResourceIds.markers

            // The waypoint title gets the current waypoint count appended in parentheses.
            OVERLAY_WAYPOINT -> (k as WayPointLayer2).let {
                return ctx.getString(ResourceIds.waypoints) + " (${it.getCount()})"
            }

            OVERLAY_TRACKS -> (k as TrackLayer2).let {
                val trackCount = it.trackCount
                val entryCount = it.entryCount
                // With more than one track or entry, the tracks label is followed by the plural
                // track count in parentheses. A comma and the plural entry count are added only
                // when entryCount exceeds 1. For example, 3 tracks and 1 entry give only the track
                // count, while 1 track and 1 entry fall back to the plain track string.
                if (trackCount > 1 || entryCount > 1) {
                    return ctx.getString(ResourceIds.tracks) + " (${ctx.resources.getQuantityString(PluralIds.tracks, trackCount, trackCount)}" +
                            if (entryCount > 1) ", ${ctx.resources.getQuantityString(PluralIds.entries, entryCount, entryCount)})" else ")"
                }
                return ctx.getString(CommonStrings.track)
            }

            // These three titles are fixed text, not resources.
            OVERLAY_CROSSHAIR2 -> return "BBox"
            OVERLAY_SURFACE -> return "Surface Image"
            OVERLAY_COORDS -> return "Center Coords"
            else -> return MessageFormatter.getString(ctx, CommonStrings.unnamedOverlay)
        }

        return ctx.getString(id)
    }

    fun getOverlay(id: Int): MapLayer? {
        // This creates and attaches the overlay when it is absent. Passing null as the vararg
        // yields a one-element array holding null, so argument-dependent values in
        // getOrCreateOverlay, such as the OVERLAY_SCALE_BAR bottom margin, fall back to their resource
        // defaults.
        return getOrCreateOverlay(id, null)
    }

    /**
     * Synchronized like retainOverlays, so creating a layer and bulk removal do not interleave on
     * these fields. A branch whose layer already exists returns it unchanged, with two exceptions:
     * edit route may re-attach its layer and live track may swap its class. Ids without a branch
     * return null.
     */
    @Synchronized
    fun getOrCreateOverlay(id: Int, vararg params: Any?): MapLayer? {
        val res = appContext.resources

        when (id) {
            OVERLAY_CROSSHAIR -> {
                if (crosshairLayer == null) {
                    // Attached as a view overlay, like the scale bar and center coordinates
                    // layers. It is the only branch that calls invalidate after attaching.
                    crosshairLayer = CrosshairLayer(
                        appContext,
                        res.getDimension(DimenIds.crosshairStroke),
                        ContextCompat.getColor(appContext, CommonColors.crosshair),
                        res.getDimension(CommonDimens.crosshairLineWidth),
                        Color.parseColor("#88ffffff")
                    )
                    mapView.addViewOverlay(crosshairLayer!!)
                    mapView.invalidate()
                }
                return crosshairLayer
            }
            OVERLAY_WAYPOINT -> {
                if (waypointOverlay == null) {
                    // Label text size follows the "wp.textsize" choice. The label content flags,
                    // label visibility and scale come from the same keys that
                    // onSharedPreferenceChanged later applies to the live layer.
                    val wpSize = getStyleSize("wp.textsize", "normal")
                    waypointOverlay = WayPointLayer2(appContext, wpSize).apply {
                        setLabelConfig(WayPointLayer2.LabelConfig().apply {
                            coords = prefs.getBoolean("wp.coords", true)
                            bearing = prefs.getBoolean("wp.bear", false)
                            distance = prefs.getBoolean("wp.dist", false)
                        })
                        setLabelsVisible(prefs.getBoolean("wp.show_name", true))
                        setScale(PrefsHelper.getWaypointScale(prefs))
                        setStyle(WayPointLayer2.CalloutStyle.Focused)
                    }
                    mapView.addOverlay(waypointOverlay!!)
                    // The listener is registered only once a waypoint layer exists, so waypoint
                    // cache events reach this manager only from then on.
                    registerWaypointListener()
                }
                return waypointOverlay
            }
            OVERLAY_TRACKS -> {
                if (trackOverlay == null) {
                    // When the color preference is missing, the track color defaults to the
                    // trackStyle color resource. Later changes to this key recolor only the first
                    // track.
                    val color = prefs.getInt(
                        "pref_track_style_color", ContextCompat.getColor(appContext, ColorIds.trackStyle)
                    )
                    val lineWidth = PrefsHelper.getTrackLineWidth(appContext, prefs)
                    trackOverlay = TrackLayer2(
                        appContext, MapIcon2.TrackStart, MapIcon2.TrackEnd, color, lineWidth
                    ).apply {
                        setShowStart(prefs.getBoolean("pref_track_style_show_start_icon", true))
                        setShowEnd(prefs.getBoolean("pref_track_style_show_end_icon", true))
                    }
                    mapView.addOverlay(trackOverlay!!)
                    registerTrackListener()
                }
                return trackOverlay
            }
            OVERLAY_LIVETRACK -> {
                if (liveTrackOverlay == null) {
                    // On first request the live track class follows the preference. On later
                    // requests updateLiveTrackStyle swaps the class if the preference has changed
                    // since.
                    val location = createLiveTrackStyle(res)
                    mapView.addOverlay(location)
                    liveTrackOverlay = location
                } else {
                    updateLiveTrackStyle()
                }
                return liveTrackOverlay
            }
            OVERLAY_MY_LOCATION_2 -> {
                if (locationOverlay == null) {
                    locationOverlay = LocationOverlay(appContext).apply {
                        lineWidth = PrefsHelper.getLocationLineWidth(appContext, prefs)
                        color = prefs.getInt("pref_loc_overlay_style_color", ContextCompat.getColor(appContext, ColorIds.locationOverlay))
                    }
                    mapView.addOverlay(locationOverlay!!, MapView.Position.TOPMOST)
                }
                return locationOverlay
            }
            OVERLAY_GOTO -> {
                if (gotoOverlay == null) {
                    gotoOverlay = TargetDistanceLayer(
                        appContext,
                        MapIcon2.TrackEnd,
                        ContextCompat.getColor(appContext, ColorIds.track1),
                        res.getDimension(ResDimens.gotoLineWidth),
                        true
                    )
                    mapView.addOverlay(gotoOverlay!!)
                }
                return gotoOverlay
            }
            OVERLAY_BBOX -> {
                if (bboxOverlay == null) {
                    bboxOverlay = BoundingBoxLayer(appContext).apply { mapView.addOverlay(this) }
                }
                return bboxOverlay
            }
            OVERLAY_CROSSHAIR2 -> {
                if (crosshairOverlay == null) {
                    val size = res.getDimensionPixelSize(DimenIds.crosshairSize)

                    crosshairOverlay = CrosshairOverlay(
                        size,
                        Color.parseColor("#66000000"),
                        Color.parseColor("#ff3333cc"),
                        res.getDimension(DimenIds.crosshairStroke)
                    ).apply {
                        mapView.addOverlay(this)
                    }
                }
                return crosshairOverlay
            }
            OVERLAY_EDIT_ROUTE -> {
                return if (pendingRouteOverlay != null) {
                    // A kept instance is attached again only when the map holds no RouteEditLayer,
                    // so it is never added twice. A new instance takes its color through
                    // PrefsHelper and its line width from preferences.
                    if (mapView.mapOverlays.none { it is RouteEditLayer }) {
                        mapView.addOverlay(pendingRouteOverlay!!)
                    }
                    pendingRouteOverlay
                } else {
                    val color = PrefsHelper.getInstance(appContext).getColor(prefs, "pref_route_style_color")
                    val lineWidth = PrefsHelper.getRouteLineWidth(appContext, prefs)
                    RouteEditLayer(appContext, color, lineWidth, null, true).apply {
                        pendingRouteOverlay = this
                        mapView.addOverlay(this)
                    }
                }
            }
            OVERLAY_ROUTE -> {
                if (routeOverlay == null) {
                    val color = PrefsHelper.getInstance(appContext).getColor(prefs, "pref_route_style_color")
                    val lineWidth = PrefsHelper.getRouteLineWidth(appContext, prefs)
                    (RouteLayer(appContext, color, lineWidth)).apply {
                        setShowStartMarker(prefs.getBoolean("pref_route_style_show_start_icon", true))
                        setShowEndMarker(prefs.getBoolean("pref_route_style_show_end_icon", true))
                        mapView.addOverlay(this)
                        routeOverlay = this
                    }
                }
                return routeOverlay
            }
            OVERLAY_SCALE_BAR -> {
                if (scaleBarOverlay == null) {
                    val screenInset = res.getDimensionPixelOffset(DimenIds.scaleBarInset)
                    // bottomMargin takes the single params element when it is a Float. No params,
                    // more than one, a null element or a non-Float value all fall back to
                    // scaleBarSize. For example, passing 48f uses 48f, while getOverlay uses the
                    // resource. Once the scale bar exists, params are ignored.
                    val bottomMargin = (params.singleOrNull() as? Float) ?: res.getDimension(DimenIds.scaleBarSize)
                    val stroke = res.getDimension(DimenIds.scaleBarStroke)
                    scaleBarOverlay = ScaleBarLayer(
                        appContext,
                        screenInset,
                        res.getDimension(DimenIds.scaleBarSize),
                        bottomMargin,
                        stroke,
                        ScaleBarLayer.ALIGN_RIGHT
                    ).apply { mapView.addViewOverlay(this) }
                }
                return scaleBarOverlay
            }
            OVERLAY_GRID -> {
                if (gridOverlay == null) {
                    // A missing type preference falls back to "latlon". The four style values set
                    // here are the ones onSharedPreferenceChanged updates on the live grid.
                    val type = PrefsHelper.getGridType(prefs.getString("list_gridoverlay_type", "latlon"))
                    gridOverlay = GridOverlay(appContext, type).apply {
                        labelSize = PrefsHelper.getGridLabelSize(appContext, prefs)
                        lineColor = PrefsHelper.getGridLineColor(appContext, prefs)
                        lineWidth = PrefsHelper.getGridLineWidth(appContext, prefs)
                        mapView.addOverlay(this, MapView.Position.GROUND)
                    }
                }
                return gridOverlay
            }
            OVERLAY_MRKR_LABELS -> {
                if (markerOverlay == null) {
                    // The "mrkr.textsize" size used here is the one onSharedPreferenceChanged
                    // later passes to setCalloutWidth.
                    val markerSize = getStyleSize("mrkr.textsize")
                    val markerColor = ContextCompat.getColor(appContext, CommonColors.marker)
                    val textSize = res.getDimension(DimenIds.markerSize)

                    markerOverlay = WayPointLayer(
                        appContext,
                        markerColor,
                        textSize,
                        markerSize,
                        appContext.getString(ResourceIds.markerTitle),
                        appContext.getString(ResourceIds.markerDescription),
                        appContext.getString(ResourceIds.markerDetail)
                    ).apply {
                        mapView.addOverlay(this, MapView.Position.TOPMOST)
                    }
                }
                return markerOverlay
            }
            OVERLAY_LOCATION_MARKER -> {
                if (locationMarkerOverlay == null) {
                    locationMarkerOverlay = MapLocationMarkerOverlay(appContext).apply {
                        textSize = PrefsHelper.getWaypointScale(prefs)
                        mapView.addOverlay(this, MapView.Position.TOPMOST)
                    }
                }
                return locationMarkerOverlay
            }
            OVERLAY_MEASUREMENT -> {
                if (measurementOverlay == null) {
                    measurementOverlay = Measurement(appContext, null).apply {
                        mapView.addOverlay(this)
                    }

                }
                return measurementOverlay
            }
            OVERLAY_FEATURES -> {
                // Without an overlayStore, neither the features layer nor the waypoint label layer
                // can be created, and null is returned.
                overlayStore ?: return null
                if (overlayStore.featuresOverlay == null) {
                    overlayStore.featuresOverlay = GDFeaturesOverlay(appContext).apply {
                        mapView.addOverlay(this, MapView.Position.GROUND)
                    }
                }
                return overlayStore.featuresOverlay
            }
            OVERLAY_POI -> {
                if (poiOverlay == null) {
                    poiOverlay = PoiOverlay(appContext).apply {
                        mapView.addOverlay(this)
                    }
                }
                return poiOverlay
            }
            OVERLAY_NAVIGATION -> {
                if (navigationOverlay == null) {
                    navigationOverlay = NavigationOverlay(appContext).apply { mapView.addOverlay(this) }
                }
                return navigationOverlay
            }
            OVERLAY_TRIP -> {
                if (tripOverlay == null) {
                    tripOverlay = TripOverlay(appContext).apply { mapView.addOverlay(this) }
                }
                return tripOverlay
            }
            OVERLAY_WAYPOINTS -> {
                overlayStore ?: return null
                if (overlayStore.waypointsOverlay == null) {
                    val wpSize = getStyleSize("wp.textsize", "normal")
                    overlayStore.waypointsOverlay = WaypointLabelOverlay(appContext, wpSize).apply {
                        mapView.addOverlay(this, MapView.Position.GROUND)
                    }
                }
                return overlayStore.waypointsOverlay
            }
            OVERLAY_SURFACE -> {
                if (surfaceOverlay == null) {
                    // If the constructor throws, the exception is logged, the field stays null,
                    // null is returned, and the next request tries again.
                    try {
                        surfaceOverlay = SurfaceImageOverlay(appContext).apply { mapView.addOverlay(this) }
                    } catch (e: Exception) {
                        LogUtil.logExceptionTagged(e)
                    }
                }
                return surfaceOverlay
            }
            OVERLAY_COMPASS -> {
                if (compassOverlay == null) {
                    compassOverlay = ExtraLayer(appContext).apply { mapView.addOverlay(this) }
                }
                return compassOverlay
            }
            OVERLAY_COORDS -> {
                if (centerCoordsOverlay == null) {
                    centerCoordsOverlay = CoordsDisplayLayer(appContext).apply { mapView.addViewOverlay(this) }
                }
                return centerCoordsOverlay
            }

            OVERLAY_LABEL -> {
                if (labelOverlay == null) {
                    labelOverlay = LabelLayer(appContext).apply { mapView.addOverlay(this) }
                }
                return labelOverlay
            }

            OVERLAY_DEVICE_CENTER -> {
                if (centerOverlay == null) {
                    centerOverlay = DeviceTrackLayer(appContext).apply { mapView.addOverlay(this) }
                }
                return centerOverlay
            }
        }
        return null
    }

    /**
     * Builds a fresh list of attached layers whose type is not hidden, map overlays first. Layers
     * of unknown class have type -1, which is not in the hidden list, so they count as user
     * overlays.
     */
    val userOverlays: ArrayList<MapLayer>
        get() {
            val rv = ArrayList<MapLayer>()
            mapView.mapOverlays.forEach { if (isUserOverlay(it)) rv.add(it) }
            mapView.viewOverlays.forEach { if (isUserOverlay(it)) rv.add(it) }
            return rv
        }

    /**
     * Only the grid is reported, and only while it is visible. An empty list means the grid is
     * absent or hidden.
     */
    fun getActiveOverlayIds(): List<Int> {
        val rv = ArrayList<Int>()
        gridOverlay?.let { if (it.isVisible) rv.add(OVERLAY_GRID) }
        return rv
    }

    /**
     * Deleted ids are removed from the route layer. When no route is left, the layer is hidden and
     * then removed, which also nulls routeOverlay.
     */
    fun onRouteWaypointsDeleted(deletedIds: ArrayList<Long>) {
        routeOverlay?.let { routeOverlay ->
            routeOverlay.removeRoutes(deletedIds)
            if (routeOverlay.getRouteCount() == 0) {
                routeOverlay.isVisible = false
                removeOverlay(OVERLAY_ROUTE)
            }
        }
    }

    /**
     * Does nothing when no waypoint layer exists. Unlike onItemsChanged, it requests no redraw.
     */
    fun onWaypointsRemoved(deletedIds: List<Long>) {
        waypointOverlay?.removeWayPoints(deletedIds)
    }

    /**
     * Does nothing without a waypoint layer. Ids that WayPointManager cannot resolve are skipped.
     * The caller redraws, as onItemsChanged does after its batch.
     */
    fun addWaypointToOverlay(ctx: Context, wpId: Long) {
        waypointOverlay?.let { wpOverlay ->
            val mgr = WayPointManager.getInstance(ctx)
            (mgr.getWayPoint(wpId))?.let { wp ->
                wpOverlay.updateWayPoint(wp)
            }
        }
    }

    /**
     * Most types report whether an instance exists. The scale bar, POI, features and waypoint
     * label types must also be visible. The crosshair, edit route, marker label, location marker,
     * measurement, compass, coordinates and label types always report false.
     */
    fun isOverlayReady(overlayId: Int): Boolean {
        return when (overlayId) {
            OVERLAY_WAYPOINT -> waypointOverlay != null
            OVERLAY_TRACKS -> trackOverlay != null
            OVERLAY_LIVETRACK -> liveTrackOverlay != null
            OVERLAY_MY_LOCATION_2 -> locationOverlay != null
            OVERLAY_GOTO -> gotoOverlay != null
            OVERLAY_BBOX -> bboxOverlay != null
            OVERLAY_CROSSHAIR2 -> crosshairOverlay != null
            OVERLAY_SURFACE -> surfaceOverlay != null
            OVERLAY_DEVICE_CENTER -> centerOverlay != null
            OVERLAY_ROUTE -> routeOverlay != null

            OVERLAY_SCALE_BAR -> scaleBarOverlay?.isVisible ?: false
            OVERLAY_GRID -> gridOverlay != null
            OVERLAY_POI -> poiOverlay?.isVisible ?: false
            OVERLAY_NAVIGATION -> navigationOverlay != null
            OVERLAY_TRIP -> tripOverlay != null
            OVERLAY_FEATURES -> overlayStore?.featuresOverlay?.isVisible ?: false
            OVERLAY_WAYPOINTS -> overlayStore?.waypointsOverlay?.isVisible ?: false
            else -> false
        }
    }


    /**
     * Waypoint deletions with an empty id array are ignored. Track deletions go to the track layer
     * as given, if it exists. Neither path requests a redraw.
     */
    override fun onItemsDeleted(type: CacheActionType, ids: LongArray) {
        when (type) {
            CacheActionType.WAYPOINT -> {
                if (ids.isNotEmpty()) {
                    onWaypointsRemoved(ids.toList())
                }
            }
            CacheActionType.TRACK -> {
                trackOverlay?.removeTracks(ids)
            }
            else -> {}
        }
    }

    /**
     * Creates the location layer first if it is missing, so a location layer is on the map after
     * every call. A null location still updates the orientation of a visible location layer, but
     * skips the goto, live track, route and marker layers. Each of those gets the fix only while
     * it is visible.
     */
    fun updateLocation(location: Location?, orientation: Orientation?, isFirstFix: Boolean) {
        var locationOverlay = locationOverlay
        if (locationOverlay == null) {
            locationOverlay = getOverlay(OVERLAY_MY_LOCATION_2) as LocationOverlay?
        }
        locationOverlay?.let { lm ->
            if (lm.isVisible) {
                location?.let { lm.setLocation(it) }
                lm.setOrientation(orientation)
            }
        }

        location?.let { location ->
            gotoOverlay?.let { overlay ->
                if (overlay.isVisible) overlay.setCurrentLocation(location)
            }
            liveTrackOverlay?.let { liveTrackOverlay ->
                if (liveTrackOverlay.isVisible) {
                    liveTrackOverlay.onLocationChanged(location, orientation, isFirstFix)
                }
            }
            routeOverlay?.let { routeOverlay ->
                if (routeOverlay.isVisible) {
                    routeOverlay.setCurrentLocation(location)
                }
            }
            markerOverlay?.let { markerOverlay ->
                if (markerOverlay.isVisible) markerOverlay.onLocationChanged(location)
            }
        }
    }

    /**
     * info is recycled right after the navigation overlay consumes it. Without a navigation
     * overlay, info is left as is.
     */
    fun onNavigationUpdate(info: NavigationUpdateInfo) {
        navigationOverlay?.let { overlay ->
            overlay.update(info)
            info.recycle()
        }
    }

    /**
     * A null preferences object or key is ignored. Each key restyles only a layer that already
     * exists, except the grid enable flag. The route color applies to color index 0 only. A change
     * to the live track type key rebuilds that layer through updateLiveTrackStyle, and the live
     * track start icon key sets its tracking property.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        if (preferences == null || key == null) return
        // Turning the grid on creates it through getOverlay if needed and shows it. Turning it off
        // removes it only when it exists.
        when (key) {
            "cb_gridoverlay_enabled" -> if (preferences.getBoolean("cb_gridoverlay_enabled", false)) getOverlay(
                OVERLAY_GRID
            )?.isVisible =
                true else if (gridOverlay != null) removeOverlay(OVERLAY_GRID)
            "list_gridoverlay_type" -> {
                // A missing type string falls back to "latlon", as when the grid is created.
                val t = PrefsHelper.getGridType(preferences.getString(key, "latlon"))
                gridOverlay?.type = t
            }
            "pref_gridoverlay_line_color" -> gridOverlay?.lineColor = PrefsHelper.getGridLineColor(appContext, preferences)
            "pref_gridoverlay_line_width" -> gridOverlay?.lineWidth = PrefsHelper.getGridLineWidth(appContext, preferences)
            "list_gridoverlay_labelsize" -> gridOverlay?.labelSize = PrefsHelper.getGridLabelSize(appContext, preferences)
            "wp.textsize" -> waypointOverlay?.setLabelOffset(getStyleSize("wp.textsize"))
            "wp.size_100" -> waypointOverlay?.setScale(PrefsHelper.getWaypointScale(preferences))
            "pref_track_style_color" -> {
                // Only the first track in the layer takes the new color, matching trackColorFor,
                // which uses this preference for slot 0; the other tracks keep their palette
                // colors. A null or empty id list changes nothing.
                val trackOverlay = trackOverlay
                if (trackOverlay != null) {
                    val trackIds = trackOverlay.trackIdList
                    if (trackIds != null && trackIds.isNotEmpty()) {
                        trackOverlay.setTrackColor(
                            trackIds.first(), preferences.getInt(key, ContextCompat.getColor(appContext, ColorIds.track1))
                        )
                    }
                }
            }

            "wp.show_name" -> waypointOverlay?.setLabelsVisible(preferences.getBoolean("wp.show_name", true))
            "wp.coords" -> waypointOverlay?.getLabelConfig()?.coords = preferences.getBoolean("wp.coords", true)
            "wp.bear" -> waypointOverlay?.getLabelConfig()?.bearing = preferences.getBoolean("wp.bear", false)
            "wp.dist" -> waypointOverlay?.getLabelConfig()?.distance = preferences.getBoolean("wp.dist", false)
            "wp.alt" -> waypointOverlay?.getLabelConfig()?.alt = preferences.getBoolean("wp.alt", true)
            "pref_live_track_style_color" -> liveTrackOverlay?.color = preferences.getInt(key, ContextCompat.getColor(appContext, ColorIds.liveTrack))
            "pref_live_track_style_line_width_int" -> liveTrackOverlay?.lineWidth =
                PrefsHelper.getLiveTrackLineWidth(appContext, preferences)

            "pref_live_track_style_type_bc" -> updateLiveTrackStyle()
            "pref_loc_overlay_style_color" -> locationOverlay?.color =
                preferences.getInt("pref_loc_overlay_style_color", ContextCompat.getColor(appContext, ColorIds.locationOverlay))

            "pref_loc_overlay_style_line_width_int" -> locationOverlay?.lineWidth =
                PrefsHelper.getLocationLineWidth(appContext, preferences)

            "pref_route_style_color" -> routeOverlay?.setColorAt(
                0,
                preferences.getInt("pref_route_style_color", ContextCompat.getColor(appContext, ColorIds.route))
            )

            "pref_route_style_line_width_int" -> routeOverlay?.setStrokeWidth(
                PrefsHelper.getRouteLineWidth(appContext, preferences)
            )

            "pref_route_style_show_start_icon" -> routeOverlay?.setShowStartMarker(preferences.getBoolean(key, true))
            "pref_route_style_show_end_icon" -> routeOverlay?.setShowEndMarker(preferences.getBoolean(key, true))
            "pref_track_style_line_width_int" -> trackOverlay?.setLineWidth(PrefsHelper.getTrackLineWidth(appContext, preferences))
            "pref_track_style_show_end_icon" -> trackOverlay?.setShowEnd(preferences.getBoolean(key, true))
            "pref_track_style_show_start_icon" -> trackOverlay?.setShowStart(preferences.getBoolean(key, true))
            "pref_live_track_style_show_start_icon" -> liveTrackOverlay?.tracking = preferences.getBoolean(key, true)
            "mrkr.textsize" -> markerOverlay?.setCalloutWidth(getStyleSize("mrkr.textsize"))
        }
    }

    /**
     * These type ids are the keys used by getOrCreateOverlay, removeOverlay and isOverlayReady,
     * and they are stored in the saved "overlays" list. Changing a value stops state saved under
     * the old value from being restored.
     */
    companion object {
        const val OVERLAY_TYPE_COUNT = 8

        const val OVERLAY_CROSSHAIR = 1

        const val OVERLAY_WAYPOINT = 2
        const val OVERLAY_TRACKS = 3
        private const val OVERLAY_LIVETRACK = 5
        const val OVERLAY_MY_LOCATION_2 = 6
        private const val OVERLAY_GOTO = 7
        const val OVERLAY_EDIT_ROUTE = 9
        const val OVERLAY_ROUTE = 10

        const val OVERLAY_SCALE_BAR = 11
        const val OVERLAY_GRID = 12
        const val OVERLAY_CROSSHAIR2 = 15
        const val OVERLAY_MRKR_LABELS = 24
        const val OVERLAY_LOCATION_MARKER = 25
        const val OVERLAY_MEASUREMENT = 26
        const val OVERLAY_FEATURES = 27
        const val OVERLAY_POI = 28
        const val OVERLAY_NAVIGATION = 29
        const val OVERLAY_TRIP = 30
        const val OVERLAY_WAYPOINTS = 31
        const val OVERLAY_SURFACE = 101
        const val OVERLAY_COMPASS = 102
        const val OVERLAY_COORDS = 103
        const val OVERLAY_LABEL = 104
        private const val OVERLAY_DEVICE_CENTER = 105

        /**
         * Overlay types that are not listed as user overlays
         */
        private val HIDDEN_OVERLAY_TYPES = listOf(OVERLAY_CROSSHAIR, OVERLAY_SCALE_BAR, OVERLAY_EDIT_ROUTE)

        private const val OVERLAY_BBOX = 14

        /**
         * Matches the exact runtime class, so a subclass of a listed layer yields -1. Such a layer
         * is not saved, is not retained by retainOverlays, and counts as a user overlay. The two
         * live track classes share one id.
         */
        private fun overlayTypeOf(c: Class<*>): Int {
            return when (c) {
                CrosshairLayer::class.java -> OVERLAY_CROSSHAIR
                ScaleBarLayer::class.java -> OVERLAY_SCALE_BAR
                GridOverlay::class.java -> OVERLAY_GRID
                LabelLayer::class.java -> OVERLAY_LABEL
                CoordsDisplayLayer::class.java -> OVERLAY_COORDS
                ExtraLayer::class.java -> OVERLAY_COMPASS
                WayPointLayer::class.java -> OVERLAY_MRKR_LABELS
                MapLocationMarkerOverlay::class.java -> OVERLAY_LOCATION_MARKER
                GDFeaturesOverlay::class.java -> OVERLAY_FEATURES
                BoundingBoxLayer::class.java -> OVERLAY_BBOX
                SurfaceImageOverlay::class.java -> OVERLAY_SURFACE
                CrosshairOverlay::class.java -> OVERLAY_CROSSHAIR2
                PoiOverlay::class.java -> OVERLAY_POI
                WayPointLayer2::class.java -> OVERLAY_WAYPOINT
                TrackLayer2::class.java -> OVERLAY_TRACKS
                LiveTrackOverlay::class.java,
                LiveTrackOverlay2::class.java -> OVERLAY_LIVETRACK

                LocationOverlay::class.java -> OVERLAY_MY_LOCATION_2
                TargetDistanceLayer::class.java -> OVERLAY_GOTO
                RouteEditLayer::class.java -> OVERLAY_EDIT_ROUTE
                RouteLayer::class.java -> OVERLAY_ROUTE
                NavigationOverlay::class.java -> OVERLAY_NAVIGATION
                TripOverlay::class.java -> OVERLAY_TRIP
                DeviceTrackLayer::class.java -> OVERLAY_DEVICE_CENTER
                else -> -1
            }
        }

        /**
         * Cycles through the four track colors. For example, i = 6 gives 6 % 4 = 2, the third
         * color.
         */
        fun colorForIndex(ctx: Context, i: Int): Int {
            val colors = arrayOf(
                ColorIds.track1,
                ColorIds.track2,
                ColorIds.track3,
                ColorIds.track4
            )
            // negative indices fall back to the first color
            val res = colors.getOrElse(i % colors.size) { colors[0] }
            return ContextCompat.getColor(ctx, res)
        }

        /**
         * Indices 0, 4, 8 and so on use the track color preference, defaulting to track1. The
         * others go to colorForIndex, so i = 5 gives track2. A negative i such as -1 has remainder
         * -1 in Kotlin, so it goes to colorForIndex and gets the first palette color.
         */
        fun trackColorFor(prefs: SharedPreferences, ctx: Context, i: Int): Int {
            return when (i % 4) {
                0 -> prefs.getInt(
                    "pref_track_style_color", ContextCompat.getColor(ctx, ColorIds.track1)
                )
                else -> colorForIndex(ctx, i)
            }
        }
    }

    /**
     * For example, the grid layer's state is saved and restored under "layer12".
     */
    private fun layerKey(i: Int): String {
        return "layer$i"
    }

    /**
     * Maps the stored text size choice to a dimension. "small" and "large" pick their own
     * resources; any other value, or a missing preference replaced by def, gives the normal size.
     */
    private fun getStyleSize(prefId: String, def: String = "normal"): Float {
        val res = appContext.resources
        return when (prefs.getString(prefId, def)) {
            "small" -> res.getDimension(DimenIds.textSizeSmall)
            "large" -> res.getDimension(CommonDimens.textSizeLarge)
            else -> res.getDimension(CommonDimens.textSizeNormal)
        }
    }

    private fun isUserOverlay(k: MapLayer): Boolean {
        return !HIDDEN_OVERLAY_TYPES.contains(overlayTypeOf(k.javaClass))
    }

    /**
     * Rebuilds the live track layer only when its class no longer matches the
     * "pref_live_track_style_type_bc" flag: true expects LiveTrackOverlay, false expects
     * LiveTrackOverlay2. The new instance replaces the old one both on the map and in
     * liveTrackOverlay. With no live track layer, nothing happens.
     */
    private fun updateLiveTrackStyle() {
        val old = liveTrackOverlay ?: return

        val useBC = prefs.getBoolean("pref_live_track_style_type_bc", false)

        val res = appContext.resources

        // For example, with the flag false and the old layer a LiveTrackOverlay, update is true,
        // and createLiveTrackStyle builds a LiveTrackOverlay2 to replace it.
        val update = !useBC && old is LiveTrackOverlay ||
                useBC && old is LiveTrackOverlay2

        if (update) {
            mapView.removeOverlay(old)
            val newOverlay = createLiveTrackStyle(res)
            liveTrackOverlay = newOverlay
            mapView.addOverlay(newOverlay)
        }
    }

    /**
     * The flag picks the class. True builds a LiveTrackOverlay scaled by screen density. False
     * builds a LiveTrackOverlay2 with the configured line width, and sets its tracking from the
     * start icon preference. Both use the live track color preference.
     */
    private fun createLiveTrackStyle(res: Resources): AbstractLocationLayer {
        val useBC = prefs.getBoolean("pref_live_track_style_type_bc", false)
        val color = prefs.getInt(
            "pref_live_track_style_color",
            ContextCompat.getColor(appContext, ColorIds.liveTrack)
        )

        return if (useBC) LiveTrackOverlay(appContext, color, res.displayMetrics.density, MapIcon2.TrackStart)
        else LiveTrackOverlay2(
            appContext, color, PrefsHelper.getLiveTrackLineWidth(appContext, prefs), MapIcon2.TrackStart
        ).apply {
            tracking = prefs.getBoolean("pref_live_track_style_show_start_icon", true)
        }
    }
}
