/*
 * Shows one map point in a bottom sheet and offers actions on it: distance and bearing from the
 * last known location, formatted coordinates, an optional reverse-geocoded name and elevation, and
 * buttons to save, share, navigate to or search near the point. onCreateView binds every widget
 * and then renders the "gp" argument through showFeatureInfo, which fills the views, builds a
 * fresh WayPoint and starts the online lookups in loadExtras. The save, share and goto actions all
 * work on that shared waypoint field, which the lookups enrich with a name and altitude. Marker
 * preference changes only set a flag, and the point is redrawn on the next onResume. The goto
 * button switches between goto and stop by comparing the tracking binder's goto waypoint id with
 * the waypoint's id.
 */
package app.feature.info

import geo.AltitudePoint
import res.CommonStrings
import app.coords.DialogHelper
import app.coords.DistanceFormatter
import app.coords.GeoCalculator
import app.coords.LastKnownLocationSource
import app.coords.LogUtil
import app.coords.NetworkChecker
import app.coords.UnitFormatter
import dialog.MapPointFragment
import app.dialog.ExportDialog
import data.WayPointManager
import app.routes.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.miberen.mapapp.AddWaypointFromMapActivity
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.ErrorCallback
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteActions
import com.miberen.mapapp.RouteApiClient
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingConnection
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.prefs.V11MapMarkerPreferenceActivity
import com.miberen.mapapp.view.TitledGroupView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import search.PhotonReverseGeocoder
import search.SearchActionDialog
import search.reverseGeocodeAt

/**
 * Fragment to show/manipulate the info about selected point of interest.
 */
class FeatureInfoFragment : FeatureInfoSheet<AltitudePoint>(),
    TrackingConnection.ServiceListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The point currently shown; onResume redraws it after a preference change and the coordinates
     * tap opens it.
     */
    private var featureInfo: AltitudePoint? = null
    /**
     * Set by onSharedPreferenceChanged and cleared in onResume, so several preference changes lead
     * to a single redraw.
     */
    private var pendingRefresh = false

    // Stable widget references (inflated once in onCreateView)
    private lateinit var containerPeek: View
    /**
     * All lateinit views are bound in onCreateView; touching them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var iconImage: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvElevation: TextView
    private lateinit var tvBearing: TextView
    private lateinit var tvDistance: TextView
    private lateinit var titledGroup: TitledGroupView
    private lateinit var extraText: TextView
    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView

    // Buttons (inflated once, wired imperatively)
    private lateinit var btSave: Button
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btWeather: Button
    private lateinit var secondaryButton: Button
    private lateinit var btSearchNearby: Button
    private lateinit var extraButton: Button

    /**
     * Rebuilt by every showFeatureInfo call; the geocoder fills its name, onElevationLoaded its
     * altitude and navigateToWaypoint its id, and save, share and goto all read it.
     */
    private var waypoint: WayPoint? = null
    private val geoCalculator = GeoCalculator()

    private lateinit var coordProvider: CoordinateFormatter
    override val peekEnabled: Boolean = true

    /**
     * Runs on the main thread so results can touch views directly; onDestroy cancels it, which
     * drops any reverse geocoding still in flight.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Removes the location-marker overlay, but only when the host is a TileMapActivity; any other
     * host leaves the map unchanged.
     */
    override fun applyDefaultZoom() {
        (activity as? TileMapActivity)?.let { b ->
            (b as MapActivity).getOverlayManager()?.removeOverlay(OverlayManager.OVERLAY_LOCATION_MARKER)
        }
    }

    override fun onNavigateBack() {
        dismissSheet()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener stays registered from onCreate to onDestroy, so changes made while the
        // sheet is paused, for example in the marker preference screen, are still seen.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .registerOnSharedPreferenceChangeListener(this)
        // Built once per fragment from the default preferences and reused for every formatted
        // point.
        coordProvider = CoordFormatter.fromDefaultPrefs(requireContext())
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences != null && key != null) {
            // Only these five keys affect what showFeatureInfo and loadExtras display; any other
            // key is ignored. The redraw waits for onResume instead of running here.
            when (key) {
                "mrkr.fetch_loc",
                "mrkr_coord_w3w",
                "mrkr.fetch_height",
                "mrkr_bear",
                "mrkr_dist" -> pendingRefresh = true
            }
        }
    }

    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .unregisterOnSharedPreferenceChangeListener(this)
        coroutineScope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (pendingRefresh) {
            // The flag is cleared even when there is no point or no context, so a stale flag
            // cannot trigger a later redraw.
            featureInfo?.let { ai ->
                context?.let { showFeatureInfo(it, ai) }
            }
            pendingRefresh = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.feature_info_sheet, container, false)

        containerPeek = v.findViewById(R.id.container_peek)
        iconImage = v.findViewById(R.id.iv_icon)
        tvName = v.findViewById(R.id.tv_name)
        tvElevation = v.findViewById(R.id.tv_elevation)
        tvBearing = v.findViewById(R.id.tv_bearing)
        tvDistance = v.findViewById(R.id.tv_distance)
        titledGroup = v.findViewById(R.id.titled_group)
        extraText = v.findViewById(R.id.tv_extra)

        coordsContainer = v.findViewById(R.id.coords_container)
        tvCoords = v.findViewById(R.id.tv_coords)
        // Tapping the coordinates opens a point dialog; see onCoordsClick.
        tvCoords.setOnClickListener { onCoordsClick(it) }
        tvCoordsPlugin = v.findViewById(R.id.tv_coords_plugin)

        btSave = v.findViewById(R.id.bt_save)
        btSave.setOnClickListener { onSaveClick(it) }
        // Its click listener is set only by updateGotoButton, which picks between goto and stop.
        btGoto = v.findViewById(R.id.bt_goto)
        btShare = v.findViewById(R.id.bt_share)
        // showFeatureInfo replaces this listener with onShareWaypointClick; both open the same
        // export dialog.
        btShare.setOnClickListener { onShareClick(it) }
        btWeather = v.findViewById(R.id.bt_weather)
        secondaryButton = v.findViewById(R.id.bt_secondary)
        btSearchNearby = v.findViewById(R.id.bt_search_nearby)
        extraButton = v.findViewById(R.id.bt_extra)
        val mrkrButton = v.findViewById<Button>(R.id.bt_marker_prefs)
        mrkrButton.setOnClickListener { onMarkerPrefsClick(it) }

        IntentTargetResolver[requireContext()]

        // The point is read only after every view is bound, because showFeatureInfo writes into
        // the lateinit views. With no "gp" argument, nothing is shown and featureInfo stays null.
        arguments?.let { args ->
            val ai = args.getParcelable<AGeoPoint>("gp")
            context?.let { ctx -> ai?.let { showFeatureInfo(ctx, it) } }
            featureInfo = ai
        }

        return v
    }

    override fun getPeekHeight(ctx: Context): Int {
        // Before layout the measured height is not usable, so a fixed minimum is used. Once laid
        // out, a 120 px peek container plus a 48 px header gives a 168 px peek.
        return if (containerPeek.isLaidOut) {
            val headerHeight = resources.getDimensionPixelSize(R.dimen.overlay_header_height)
            val peekHeight = containerPeek.measuredHeight + headerHeight
            peekHeight
        } else {
            resources.getDimensionPixelSize(R.dimen.min_peek_height)
        }
    }

    override fun showFeatureInfo(ctx: Context, featureInfo: AltitudePoint) {
        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)

        // Without a last known location the distance is hidden and tvBearing keeps its previous
        // visibility and text.
        LastKnownLocationSource.getLastKnownLocation(ctx)?.let { loc ->
            val dst = geoCalculator.distanceTo(LastKnownLocationSource.toLocation(featureInfo), loc)
            tvDistance.text = UnitFormatter.formatDistanceDefault(dst, null).format(ctx)
            tvDistance.visibility = View.VISIBLE

            // Bearing is shown unless "mrkr_bear" is explicitly false.
            val showBearing = sp.getBoolean("mrkr_bear", true)
            if (showBearing) {
                val bear = geoCalculator.bearingTo(loc, LastKnownLocationSource.toLocation(featureInfo))
                val formatted = UnitFormatter.formatBearing(bear.toFloat(), null).format(
                    ctx, DistanceFormatter.Style.NORMAL)
                tvBearing.text = "${getString(R.string.marker_feature_bearing)}: $formatted"
                tvBearing.visibility = View.VISIBLE
            } else {
                tvBearing.visibility = View.GONE
            }
        } ?: run {
            tvDistance.visibility = View.GONE
        }

        if (SearchManager.getInstance(ctx).isOnlineSearchEnabled(ctx)) {
            // The listener captures this call's point, so a later point rewires it.
            btSearchNearby.setOnClickListener { onSearchNearbyClick(featureInfo, it) }
            btSearchNearby.visibility = View.VISIBLE
        } else {
            btSearchNearby.visibility = View.GONE
        }

        // The name starts out as the coordinates; a successful reverse geocode replaces it later.
        coordProvider.formatPoint(featureInfo).also { coords ->
            tvCoords.text = coords
            tvName.text = coords
        }
        coordsContainer.visibility = View.VISIBLE

        updateGotoButton()
        btShare.setOnClickListener { onShareWaypointClick(it) }
        btShare.isEnabled = true

        btWeather.visibility = View.GONE

        this.featureInfo = featureInfo
        // The name starts empty so openAddWaypoint can give it a unique name, and the timestamp is
        // the time of display.
        waypoint = WayPoint("", featureInfo.latitude, featureInfo.longitude, System.currentTimeMillis())

        // The lookups run asynchronously, so refreshSheet here only sizes the sheet for the
        // coordinate-only content.
        loadExtras(ctx, featureInfo)
        refreshSheet()
    }

    private fun loadExtras(ctx: Context, ai: AltitudePoint) {
        // When offline, neither lookup starts and tvElevation keeps its previous state; the plugin
        // coordinates are still shown, with online set to false.
        val online = NetworkChecker.isNetworkAvailable(ctx)
        if (online) {
            val sp = PreferenceManager.getDefaultSharedPreferences(ctx)

            if (sp.getBoolean("mrkr.fetch_loc", false)) {
                coroutineScope.launch {
                    // The lookup runs on the IO dispatcher and resumes on Main. isAdded guards
                    // against a fragment detached in the meantime, and a null name keeps the
                    // coordinates as the title.
                    val name = withContext(Dispatchers.IO) { PhotonReverseGeocoder().reverseGeocodeAt(ai) }
                    if (name != null && isAdded) {
                        waypoint?.name = name
                        tvName.text = name
                        // The 100 ms delay lets the new name lay out before the peek container is
                        // measured again.
                        containerPeek.postDelayed({ updatePeekHeight() }, 100L)
                        refreshSheet()
                    }
                }
            }

            if (sp.getBoolean("mrkr.fetch_height", false)) {
                // Failures are only logged by ElevationErrorCallback, so the elevation line stays
                // in its current state.
                RouteApiClient.requestElevation(
                    ctx,
                    ai,
                    { onElevationLoaded(ctx, it) },
                    ElevationErrorCallback()
                )
            } else {
                tvElevation.visibility = View.GONE
            }
        }
        showPluginCoords(ctx, ai, tvCoordsPlugin, online)
    }

    private fun updatePeekHeight() {
        // Does nothing if the fragment has no context or the sheet has no behavior.
        context?.let { ctx ->
            getSheetBehavior()?.peekHeight = getPeekHeight(ctx)
        }
    }

    private fun onElevationLoaded(ctx: Context, jsonObject: JSONObject) {
        // The response can arrive after the fragment is detached; getString and the views need it
        // attached.
        if (!isAdded) return

        try {
            // This expects a shape like {"result":[{"height":...}]}. A missing array or an empty
            // one throws JSONException, which is logged. An entry without "height" changes
            // nothing.
            val jroot = jsonObject.getJSONArray("result")
            val firstEntry = jroot.getJSONObject(0)
            if (firstEntry != null && firstEntry.has("height")) {
                val height = firstEntry.getDouble("height")
                // The altitude is stored so that saving or sharing the waypoint carries it.
                waypoint?.setAltitude(height.toFloat())
                tvElevation.text = "${getString(R.string.elevation)}: ${UnitFormatter.formatElevation(height, null).format(ctx)}"
                tvElevation.visibility = View.VISIBLE
            }
        } catch (e: JSONException) {
            LogUtil.logException(e)
        }
    }

    private class ElevationErrorCallback : ErrorCallback {
        /**
         * Only logs the status; the error code is not used.
         */
        override fun onError(errorCode: ErrorCallback.ErrorCode, status: String?) {
            LogUtil.debug(status)
        }
    }

    /** Button wiring — handlers are private funs called by lambdas */

    private fun onCoordsClick(view: View) {
        // This is a no-op when no point is shown. The dialog receives a new AGeoPoint built from
        // the point under "gpoint".
        featureInfo?.let { ai ->
            MapPointFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("gpoint", AGeoPoint(ai))
                }
            }.also { d ->
                DialogHelper.showDialogFragment(activity, d)
            }
        }
    }

    private fun onSaveClick(view: View) {
        // The sheet closes even when openAddWaypoint returns false because there is no waypoint.
        openAddWaypoint()
        dismissSheet()
    }

    private fun onShareClick(view: View) {
        openShareDialog()
    }

    private fun onMarkerPrefsClick(view: View) {
        startActivity(Intent(activity, V11MapMarkerPreferenceActivity::class.java))
    }

    private fun onShareWaypointClick(view: View) {
        openShareDialog()
    }

    private fun onSearchNearbyClick(ai: AltitudePoint, view: View) {
        with(activity) {
            // The dialog opens only when the host is a TileMapActivity; with any other host the
            // tap does nothing.
            if (this is TileMapActivity) {
                SearchActionDialog.showGroupDialog(this, 2317,
                    LastKnownLocationSource.toLocation(ai))
            }
        }
    }

    private fun onGotoClick(view: View) {
        navigateToWaypoint()
    }

    private fun onStopTrackingClick(view: View) {
        stopTracking()
    }

    /** Opens the add-waypoint screen for the current marker. */
    private fun openAddWaypoint(): Boolean {
        // Returns false when no point has been shown. If CacheDirProvider.checkStorage returns
        // true, it returns true without opening the screen.
        val waypoint = waypoint ?: return false

        val a = requireActivity()
        if (CacheDirProvider.checkStorage(a)) return true

        // A blank name is replaced by a unique one from the waypoint store, based on
        // CommonStrings.waypoint; without a context the name stays blank.
        if (waypoint.name.isBlank()) {
            context?.let { ctx ->
                val db = WayPointManager.getInstance(ctx)
                waypoint.name = db.createUniqueName(getString(CommonStrings.waypoint))
            }
        }

        Intent(activity, AddWaypointFromMapActivity::class.java).let {
            it.putExtra("wp", waypoint)
            startActivity(it)
        }
        return true
    }

    private fun openShareDialog() {
        // The export dialog gets a one-element list holding the unsaved waypoint under "tmpWPs".
        val waypoint = waypoint ?: return

        val a = requireActivity()
        ExportDialog().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 0)
                putParcelableArrayList("tmpWPs", arrayListOf(waypoint))
            }
        }.also { d ->
            DialogHelper.showDialogFragment(a, d)
        }
    }

    private fun navigateToWaypoint() {
        val waypoint = waypoint ?: return

        activity.let { a ->
            if (a != null) {
                if (a is TileMapActivity) {
                    val tileMapActivity = a as TileMapActivity
                    // The goto waits for the location permission; it then takes the binder from
                    // the activity, as the sheet is gone by then.
                    tileMapActivity.withLocationPermission {
                        tileMapActivity.getTrackingBinder()
                            .let { binder ->
                                if (waypoint.id != -1L && binder != null) {
                                    RouteActions.startRouteToWaypoint(a, binder, waypoint)
                                } else {
                                    val db = WayPointManager.getInstance(a)
                                    waypoint.zoomLevel = tileMapActivity.mapView.zoomLevel
                                    val id = db.insertWayPoint(waypoint, false)
                                    // the stored id is the goto target, so the goto button can show "stop"
                                    waypoint.id = id
                                    val loc = waypoint.location
                                    if (binder != null) {
                                        try {
                                            // A failed call across the service boundary is only
                                            // logged; the waypoint stays saved.
                                            binder.addWayPoint(loc.latitude, loc.longitude, waypoint.name, id)
                                        } catch (e: RemoteException) {
                                            LogUtil.logException(e)
                                        }
                                    }
                                }
                            }
                    }
                    // The dismiss happens right after the permission request, not inside the
                    // callback.
                    dismissSheet()
                }
            }
        }
    }

    private fun stopTracking() {
        // Without a binder nothing happens.
        getTrackingBinder()?.let {
            it.stopGoto()
        }
    }

    override fun updateGotoButton() {
        // Without a binder the button is left exactly as it was.
        getTrackingBinder()?.let { binder ->
            val gotoWaypointId = binder.getGotoWaypointId()
            val selectedId: Long = if (waypoint != null) {
                waypoint!!.id
            } else {
                0L
            }
            btGoto.apply {
                // The button switches to "stop" only when the goto waypoint id is not -1 and equals the
                // selected waypoint's id.
                if (gotoWaypointId != -1L && gotoWaypointId == selectedId) {
                    isSelected = true
                    setText(R.string.marker_feature_options_stop_nav)
                    setOnClickListener { onStopTrackingClick(it) }
                } else {
                    isSelected = false
                    setText(R.string.marker_feature_options_goto)
                    setOnClickListener { onGotoClick(it) }
                }
                // The button is re-enabled in both states.
                isEnabled = true
            }
        }
    }
}
