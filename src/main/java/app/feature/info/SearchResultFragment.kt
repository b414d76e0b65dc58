package app.feature.info

import app.coords.DistanceFormatter
import app.coords.DialogHelper
import app.coords.GeoCalculator
import app.coords.LastKnownLocationSource
import app.coords.LogUtil
import app.coords.NetworkChecker
import app.coords.TextVisibilityHelper
import app.coords.UnitFormatter
import app.dialog.StringMapDialog
import app.dialog.ExportDialog
import app.routes.SearchManager
import data.WayPointManager
import search.SearchActionDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteApiClient
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.TrackingConnection
import com.miberen.mapapp.ErrorCallback
import com.miberen.mapapp.layers.PoiOverlay
import com.miberen.mapapp.layers.WayPointLayer2
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.search.SearchResult
import com.miberen.mapapp.view.IdLabelView
import org.json.JSONException

/**
 * Info panel for search results.
 */
class SearchResultFragment : FeatureInfoSheet<SearchResult>(),
    TrackingConnection.ServiceListener {

    /**
     * A container surrounding the coordinate entries.
     */
    private lateinit var coordsContainer: View

    /**
     * A text view to display the search result's coordinates.
     */
    private lateinit var tvCoords: TextView

    private lateinit var tvExtra: TextView

    /**
     * The save button.
     */
    private lateinit var btSave: Button

    /**
     * The button to tell the service to navigate to a certain position.
     */
    private lateinit var btGoto: Button

    /**
     * The button to share the location.
     */
    private lateinit var btShare: Button

    private lateinit var btNavigate: Button

    /**
     * Button for search operations in the neighborhood.
     */
    private lateinit var btSearchNearby: Button

    /**
     * The weather button, hidden for search results.
     */
    private lateinit var btWeather: Button

    /**
     * The displayed search result.
     */
    private var searchResult: SearchResult? = null

    /**
     * The container whose height is used as peek height.
     */
    private lateinit var containerPeek: View

    /**
     * A view to display the ID and label for this search result.
     */
    private lateinit var idLabelView: IdLabelView

    /**
     * A button that opens a dialog with the search result's string map.
     */
    private lateinit var btMore: ImageButton

    /**
     * Display the name.
     */
    private lateinit var tvName: TextView

    /**
     * Display the description.
     */
    private lateinit var tvDesc: TextView

    /**
     * Display the phone number.
     */
    private lateinit var tvPhone: TextView

    /**
     * Display the opening hours.
     */
    private lateinit var tvOpeningHours: TextView

    /**
     * The text view to display the elevation to.
     */
    private lateinit var tvElevation: TextView

    /**
     * Show the bearing
     */
    private lateinit var tvBearing: TextView

    /**
     * Show the distance.
     */
    private lateinit var tvDistance: TextView

    /**
     * Used to calculate the distance and bearing between the current position and the search result.
     */
    private val distanceCalculator = GeoCalculator()

    /**
     * Returned by [allowsExpansion].
     */
    private val isExpandable = true

    /**
     * A small error handler for the elevation request.
     */
    class ElevationErrorHandler : ErrorCallback {
        /**
         * Failures are only logged at debug level. Nothing is shown to the user.
         */
        override fun onError(errorCode: ErrorCallback.ErrorCode, errorMsg: String?) {
            LogUtil.debug(errorMsg)
        }
    }

    /**
     * Retrieve the elevation for an entity.
     */
    private fun fetchElevation(ctx: Context, searchResult: SearchResult) {
        // Elevation is requested only when the device is online and the "mrkr.fetch_height"
        // preference is on. That preference defaults to off.
        if (NetworkChecker.isNetworkAvailable(ctx) && PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("mrkr.fetch_height", false)) {
            RouteApiClient.requestElevation(ctx, searchResult, { response ->
                if (isAdded) {
                    try {
                        val ja = response.getJSONArray("result")
                        // Only the first entry of "result" is used. A missing key or an empty
                        // array throws JSONException, which is caught below and only logged.
                        val jo = ja.getJSONObject(0)

                        // Without a "height" key the elevation view keeps its previous text.
                        if (jo != null && jo.has("height")) {
                            val ele = jo.getDouble("height")
                            tvElevation.text =
                                "${getString(StringIds.elevationLabel)}: ${UnitFormatter.formatElevation(ele, null).format(ctx)}"
                        }
                    } catch (e: JSONException) {
                        LogUtil.logException(e)
                    }
                }
            }, ElevationErrorHandler())
        }
    }

    /**
     * Show the search result on its overlay and refresh the map.
     */
    private fun showOnMap() {
        (activity as? TileMapActivity)?.let {
            it.getOverlayManager()?.poiOverlay?.setResult(searchResult)
            it.mapView.invalidateMap()
        }
    }

    /**
     * Add the result as a waypoint to the waypoint overlay.
     *
     * @return 'false' if there is no activity or no search result, else 'true'
     */
    private fun addWaypointToMap(): Boolean {
        // Returns false without side effects when there is no activity or no result.
        val act = activity ?: return false
        val res = searchResult ?: return false

        if (CacheDirProvider.checkStorage(act)) {
            return true
        }

        // buildWayPoint inserts the waypoint into the store first. That insertion happens even
        // when the activity is not a TileMapActivity or has no overlay manager.
        buildWayPoint()?.let { wp ->
            val act = activity
            (act as? TileMapActivity)?.let { tma ->
                tma.getOverlayManager()?.let { om ->
                    (om.poiOverlay)?.setResult(res)

                    // The cast requires the overlay at this index to be a WayPointLayer2. It
                    // throws if the overlay is absent or of another type.
                    val wpl = om.getOverlay(OverlayManager.OVERLAY_WAYPOINT) as WayPointLayer2
                    wpl.addWayPoint(wp)
                    tma.mapView.invalidateMap()
                    collapseSheet()
                }
            }
        }

        return true
    }

    /**
     * Converts the result and inserts it. It then reads the item back by the returned id, so the
     * waypoint carries its stored id, which gotoWaypoint passes to the tracking service. Returns
     * null without a context or result, or when conversion yields null.
     */
    private fun buildWayPoint(): WayPoint? {
        val ctx = context ?: return null
        val res = searchResult ?: return null

        val selectable = WayPointManager.getInstance(ctx)

        CacheDirProvider.toWayPoint(ctx, res)?.let { wp ->
            val dbId = selectable.insertWayPoint(wp, true)
            return selectable.getWayPoint(dbId)
        }

        return null
    }

    private fun showSaveDialog() {
        val act = activity
        val ctx = context ?: return
        val res = searchResult ?: return

        val wp = CacheDirProvider.toWayPoint(ctx, res)
        val dialog = ExportDialog()
        dialog.arguments = Bundle().also {
            it.putInt("dbItemType", 0)
            it.putParcelableArrayList("tmpWPs", arrayListOf(wp))
        }
        DialogHelper.showDialogFragment(act, dialog)
    }

    private fun gotoWaypoint() {
        // With no binder the waypoint is still stored, added to the overlay and the sheet
        // collapsed. Only the tracking target is not set; it is set once the location
        // permission is granted, with the binder of that time.
        buildWayPoint()?.let { wp ->
            val act = activity
            (act as? TileMapActivity)?.let { tma ->
                tma.withLocationPermission {
                    tma.getTrackingBinder()?.addWayPoint(wp.latitude, wp.longitude, wp.name, wp.id)
                }
                tma.getOverlayManager()?.let { om ->
                    val wpl = om.getOverlay(OverlayManager.OVERLAY_WAYPOINT) as WayPointLayer2
                    wpl.addWayPoint(wp)
                }
            }
            collapseSheet()
        }
    }

    /**
     * Apply the data from the search result to the ui.
     *
     * @param ctx Context
     * @param searchResult The search result to apply
     */
    override fun showFeatureInfo(ctx: Context, searchResult: SearchResult) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        idLabelView.text = searchResult.title

        // The More button appears only for a non-empty string map. Its listener captures this
        // call's searchResult.
        if (searchResult.stringMap.isNotEmpty()) {
            btMore.visibility = View.VISIBLE
            btMore.setOnClickListener {
                StringMapDialog().apply {
                    arguments = Bundle().apply {
                        putSerializable("stringMap", searchResult.stringMap)
                    }
                }.also { DialogHelper.showDialogFragment(activity, it) }
            }
        } else {
            btMore.visibility = View.GONE
        }

        tvName.text = searchResult.title
        TextVisibilityHelper.setTextOrHide(tvDesc, searchResult.description)
        TextVisibilityHelper.setTextOrHide(tvPhone, searchResult.getPhone())
        TextVisibilityHelper.setTextOrHide(tvOpeningHours, searchResult.getOpeningHours())

        val lastKnown = LastKnownLocationSource.getLastKnownLocation(ctx)
        // Without a last known location only the distance view is hidden here.
        lastKnown?.let { loc ->
            val dist =
                distanceCalculator.distanceTo(searchResult.location, loc)
            tvDistance.text = UnitFormatter.formatDistanceDefault(dist, null).format(ctx)
            tvDistance.visibility = View.VISIBLE

            // Bearing display defaults to on when the preference is unset.
            if (prefs.getBoolean("mrkr_bear", true)) {
                val bearing = distanceCalculator.bearingTo(loc, searchResult.location)
                tvBearing.text =
                    "${getString(StringIds.bearingLabel)}: ${UnitFormatter.formatBearing(bearing.toFloat(), null).format(ctx, DistanceFormatter.Style.NORMAL)}"
                tvBearing.visibility = View.VISIBLE
            } else {
                tvBearing.visibility = View.GONE
            }
        } ?: run {
            tvDistance.visibility = View.GONE
        }

        val online = SearchManager.getInstance(ctx).isOnlineSearchEnabled(ctx)
        // The nearby search button is only made visible here. With online search off, its
        // visibility stays as the layout defines it.
        if (online) {
            btSearchNearby.setOnClickListener {
                activity?.let { act ->
                    if (act is TileMapActivity) {
                        SearchActionDialog.showGroupDialog(
                            act,
                            2317,
                            LastKnownLocationSource.toLocation(searchResult)
                        )
                    }
                }
            }
            btSearchNearby.visibility = View.VISIBLE
        }

        val cFmt = CoordFormatter.fromPrefs(ctx, prefs)
        tvCoords.text = cFmt.formatPoint(searchResult)
        coordsContainer.visibility = View.VISIBLE
        // Enables goto only while a tracking binder exists.
        updateGotoButton()

        btShare.setOnClickListener {
            showSaveDialog()
        }
        btShare.isEnabled = true

        btWeather.visibility = View.GONE

        fetchElevation(ctx, searchResult)

        // Runs last, after every visibility change above.
        refreshSheet()
    }

    override fun clearFeatureOverlay() {
        (activity as? TileMapActivity)?.let {
            // The cast requires this overlay to be a PoiOverlay. It also throws when no
            // overlay manager is available.
            val pl = it.getOverlayManager()?.getOverlay(OverlayManager.OVERLAY_POI) as PoiOverlay
            pl.setResult(null)
            it.mapView.invalidateMap()
        }
    }

    override fun allowsExpansion(): Boolean {
        return isExpandable
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.layoutSearchResult, container, false).apply {
            containerPeek = this.findViewById(ResourceIds.containerPeek)
            idLabelView = findViewById(ResourceIds.idLabelView)
            btMore = findViewById(ResourceIds.btMore)
            tvName = findViewById(ResourceIds.tvName)
            tvDesc = findViewById(ResourceIds.tvDesc)
            tvPhone = findViewById(ResourceIds.tvPhone)
            tvOpeningHours = findViewById(ResourceIds.tvOpeningHours)
            tvElevation = findViewById(ResourceIds.tvElevation)
            tvBearing = findViewById(ResourceIds.tvBearing)
            tvDistance = findViewById(ResourceIds.tvDistance)
            coordsContainer = findViewById(ResourceIds.coordsContainer)
            tvCoords = findViewById(ResourceIds.tvCoords)
            tvExtra = findViewById(ResourceIds.tvExtra)
            btSave = findViewById<Button>(ResourceIds.btSave).also {
                it.setOnClickListener {
                    addWaypointToMap()
                    collapseSheet()
                }
            }
            btGoto = findViewById(ResourceIds.btGoto)
            btShare = findViewById<Button>(ResourceIds.btShare).also {
                it.setOnClickListener {
                    showSaveDialog()
                }
            }
            btWeather = findViewById(ResourceIds.btWeather)
            findViewById<Button>(ResourceIds.btShowOnMap).also {
                it.visibility = View.VISIBLE
                it.setOnClickListener {
                    showOnMap()
                    collapseSheet()
                }
            }
            btNavigate = findViewById(ResourceIds.btNavigate)
            btSearchNearby = findViewById(ResourceIds.btSearchNearby)

            // Initialised before the arguments are bound.
            IntentTargetResolver[requireContext()]

            // The field is assigned after binding and even when the argument is missing, so it
            // becomes null then. The save, goto and share handlers read this field, not the
            // parameter passed to showFeatureInfo.
            arguments?.let { args ->
                val sr = args.getParcelable<SearchResult>("searchResult")
                this@SearchResultFragment.context?.let { ctx ->
                    if (sr != null) {
                        showFeatureInfo(ctx, sr)
                    }
                }
                searchResult = sr
            }
        }
    }

    companion object {}

    override fun getPeekHeight(ctx: Context): Int {
        // Before layout the container's height is still 0, so the dimension resource stands in
        // until it has been measured.
        return if (containerPeek.isLaidOut) {
            containerPeek.height
        } else {
            resources.getDimensionPixelSize(DimenIds.infoSheetPeekHeight)
        }
    }

    override fun onSheetHidden() {
        super.onSheetHidden()
        collapseSheet()
    }

    override fun updateGotoButton() {
        val binder = getTrackingBinder()
        btGoto.setText(StringIds.gotoLabel)
        btGoto.setOnClickListener { gotoWaypoint() }
        // Enabled only while a tracking binder is available. Calling this again refreshes the
        // state.
        btGoto.isEnabled = binder != null
    }
}
