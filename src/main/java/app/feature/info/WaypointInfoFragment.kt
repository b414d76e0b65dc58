/*
 * Shows an info sheet for one waypoint, looked up by id through WayPointManager, with actions that
 * work on that waypoint. onCreate creates the manager, icon drawer and thumbnail cache.
 * onCreateView binds the views, reads the featureId argument and calls showFeatureInfo, which
 * fills in the views from the waypoint and the preferences and stores it in currentWaypoint. The
 * buttons and the popup menu all act on currentWaypoint: share, pin, goto, close, editor, details,
 * map, street view and navigation. From onCreateView to onDestroyView the fragment listens to the
 * manager, so edits made elsewhere rebind the sheet. Thumbnails can arrive later through
 * onThumbnailLoaded, which sets thumbLoaded and so changes what a tap on the icon does.
 */
package app.feature.info

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import app.coords.DialogHelper
import app.coords.DistanceFormatter
import app.coords.GeoCalculator
import app.coords.LastKnownLocationSource
import app.coords.LogUtil
import app.coords.NetworkChecker
import app.coords.PendingIntentFlags
import app.coords.PlainTileDownloadTask
import app.coords.TextVisibilityHelper
import app.coords.UnitFormatter
import app.coords.navigateTo
import app.coords.showOnMap
import app.coords.showStreetView
import app.dialog.ExportDialog
import res.CommonStrings
import data.WayPointManager

import com.miberen.mapapp.CacheActionListener
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.MapIconDrawer
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.OverlayManager
import com.miberen.mapapp.RouteActions
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ResourceIdsA
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.DimenIds
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.layers.WayPointLayer2
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.prefs.V11MapWaypointsPreferenceActivity
import com.miberen.mapapp.ui.PhotoThumbnailCache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File

/**
 * As CacheActionListener it hears about waypoint edits and deletions from WayPointManager. As
 * ThumbnailCallback it receives bitmaps from the PhotoThumbnailCache that onCreate builds with
 * this fragment as its callback.
 */
class WaypointInfoFragment : FeatureInfoSheet<Long>(), CacheActionListener, PhotoThumbnailCache.ThumbnailCallback {

    companion object

    /**
     * These three fields are set in onCreate, so every method below that uses them needs onCreate
     * to have run first.
     */
    private lateinit var waypointManager: WayPointManager
    private lateinit var mapIcons: MapIconDrawer
    private lateinit var waypointThumbProvider: PhotoThumbnailCache
    /**
     * Stays null until showFeatureInfo finds the id. Every action that needs a waypoint returns early
     * while it is null.
     */
    private var currentWaypoint: WayPoint? = null
    /**
     * True while the icon view shows a photo rather than a map icon. It is written by bindWaypoint
     * and onThumbnailLoaded, and read by the icon click handler and by onPhotoClick.
     */
    private var thumbLoaded = false

    // Peek
    private lateinit var containerPeek: View
    private lateinit var ivIcon: ImageView
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvElevation: TextView
    /**
     * Gives both the distance and the bearing between the waypoint and the last known location in
     * showFeatureInfo.
     */
    private val geoCalculator = GeoCalculator()
    private lateinit var tvDistance: TextView
    private lateinit var tvBearing: TextView

    private lateinit var coordsContainer: View
    private lateinit var tvCoords: TextView
    private lateinit var tvCoordsPlugin: TextView

    // Buttons
    private lateinit var btGoto: Button
    private lateinit var btShare: Button
    private lateinit var btRoute: Button
    private lateinit var btWeather: Button
    private lateinit var btPinned: Button
    private lateinit var btClose: Button
    private lateinit var btMore: Button

    private fun updateCoords(ctx: Context, wp: WayPoint) {
        // Same key and default as the coordinate block in showFeatureInfo, so plugin coordinates
        // appear only when the coordinate container is shown.
        if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("wp.coords", true)) {
            showPluginCoords(ctx, wp.geoPoint, tvCoordsPlugin, NetworkChecker.isNetworkAvailable(ctx))
        }
    }

    private fun onShareClick(view: View?) {
        shareWaypoint()
    }

    private fun onPinClick(view: View?) {
        val wp = this.currentWaypoint ?: return

        // The flag flips on the in-memory object first, so the button shows the new state at once.
        // The database write is then launched and its completion is not awaited.
        wp.readOnly = !wp.readOnly
        updatePinnedButton(wp)

        // The scope is created for this call; the update itself runs on the IO dispatcher through
        // withContext.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                waypointManager.updateWayPoint(wp)
            }
        }
    }

    private fun onPhotoClick(id: Long, ctx: Context, v: View?) {
        // Nothing happens while the icon shows a map icon. With a thumbnail, the first entry from
        // getPhotos for this id is opened, and an empty list opens nothing.
        if (!thumbLoaded) return
        val files = waypointManager.getPhotos(id)
        if (files.isNotEmpty()) {
            val wpImgFile = File(files.first().path)
            PlainTileDownloadTask.openImage(ctx, PlainTileDownloadTask.fileUri(ctx, wpImgFile))
        }
    }

    private fun onIconClick(v: View?) {
        openEditor()
    }

    private fun onMoreClick(ctx: Context, v: View?) {
        // The popup is anchored on btMore rather than on the clicked view.
        val popup = PopupMenu(ctx, btMore)

        val menu = popup.menu
        // The ids here are the ones onMoreMenuItemClick switches on: 0 details, 1 edit, 2
        // preferences, 3 map, 4 street view, 5 navigation. All items have order 0, so they appear
        // in the order they are added.
        menu.add(0, 1, 0, ResourceIdsF.edit)
        menu.add(0, 0, 0, CommonStrings.details)
        menu.add(0, 3, 0, getString(ResourceIdsF.showMap))
        menu.add(0, 4, 0, getString(ResourceIdsF.streetView))
        menu.add(0, 5, 0, getString(ResourceIdsF.navigation))
        menu.add(0, 2, 0, ResourceIdsF.preferences)
        popup.setOnMenuItemClickListener { item: MenuItem -> onMoreMenuItemClick(ctx, item) }

        popup.show()
    }

    /**
     * Ids 0 to 5 return true, so the popup counts the click as handled; any other id returns
     * false. Ids 0, 3, 4 and 5 do nothing when no waypoint is bound, but they still return true.
     */
    private fun onMoreMenuItemClick(ctx: Context, item: MenuItem): Boolean {
        when (item.itemId) {
            0 -> currentWaypoint?.let { openWaypointDetails(it) }
            1 -> openEditor()
            2 -> startActivity(
                Intent(
                    activity, V11MapWaypointsPreferenceActivity::class.java
                )
            )

            3 -> currentWaypoint?.let { it.showOnMap(ctx) }
            5 -> currentWaypoint?.let { it.navigateTo(ctx) }
            4 -> {
                currentWaypoint?.let { it.showStreetView(ctx) }
            }

            else -> return false
        }
        return true
    }

    private fun shareWaypoint() {
        // With no bound waypoint, no dialog opens and the sheet stays. Otherwise the export dialog
        // gets a one-element id array holding only this waypoint.
        val wp = currentWaypoint ?: return

        val act = requireActivity()

        val dialog = ExportDialog().apply {
            arguments = Bundle().apply {
                putInt("dbItemType", 0)
                putLongArray("dbItemIDs", longArrayOf(wp.id))
            }
        }
        DialogHelper.showDialogFragment(act, dialog)

        // The sheet is dismissed right after the dialog is shown, so only the export dialog stays
        // on screen.
        dismissSheet()
    }

    /**
     * The details screen gets the id under "wp.id". The sheet is dismissed even when the fragment
     * has no activity to start it from.
     */
    private fun openWaypointDetails(wp: WayPoint) {
        activity?.let {
            val i = Intent(context, WaypointDetailsActivity::class.java)
            i.putExtra("wp.id", wp.id)
            it.startActivity(i)
        }
        dismissSheet()
    }

    private fun startNavigation() {
        val localCurrentWaypoint = currentWaypoint ?: return

        // A route starts only when the host is a TileMapActivity with a tracking service, once
        // the location permission is granted. Even so, the sheet is always dismissed at once and
        // the goto button refreshed.
        val act = requireActivity()
        if (act is TileMapActivity) {
            act.withLocationPermission {
                act.getTrackingBinder()?.let { ts ->
                    RouteActions.startRouteToWaypoint(act, ts, localCurrentWaypoint)
                }
            }
        }
        dismissSheet()
        updateGotoButton()
    }

    /**
     * The editor gets the id under "wpId", a different key from the details screen. Unlike
     * openWaypointDetails, the sheet is dismissed only when a waypoint is bound.
     */
    private fun openEditor() {
        currentWaypoint?.let { wp ->
            activity?.let { a ->
                val i = Intent(context, EditWaypointActivity::class.java)
                i.putExtra("wpId", wp.id)
                a.startActivity(i)
            }
            dismissSheet()
        }
    }

    /**
     * Stops the active goto when a tracking binder is available. The sheet is refreshed either
     * way.
     */
    private fun stopGoto() {
        getTrackingBinder()?.let { ts ->
            ts.stopGoto()
        }
        refreshSheet()
    }

    /**
     * Acts only inside a TileMapActivity. An unpinned waypoint is removed by id from the waypoint
     * overlay and the map is redrawn; a pinned (readOnly) one stays on the map. refreshSheet runs
     * in both cases.
     */
    private fun onCloseClick(id: Long, v: View?) {
        val act = activity ?: return
        if (act is TileMapActivity) {
            val wpLocal = currentWaypoint
            if (wpLocal != null && !wpLocal.readOnly) {
                val osa: MapActivity = act as MapActivity
                val overlayManager = osa.getOverlayManager()
                val wpLayer = overlayManager?.getOverlay(OverlayManager.OVERLAY_WAYPOINT) as WayPointLayer2?
                wpLayer?.let {
                    wpLayer.removeById(id)
                    // Once the last waypoint is removed, the empty overlay itself is dropped from
                    // the overlay manager.
                    if (wpLayer.getCount() == 0) {
                        overlayManager?.removeOverlay(OverlayManager.OVERLAY_WAYPOINT)
                    }
                }
                (osa.mapView as ScreenTileMapView2).invalidateMap()
            }

            refreshSheet()
        }
    }

    /**
     * Pinned means readOnly is true: the button is selected and shows the pinned label. Otherwise
     * it is unselected and shows the unpinned label.
     */
    private fun updatePinnedButton(wp: WayPoint) {
        btPinned.isSelected = wp.readOnly
        btPinned.setText(if (wp.readOnly) {
            CommonStrings.pinnedLabel
        } else {
            CommonStrings.unpinnedLabel
        })
    }

    private fun onGotoClick(v: View?) {
        startNavigation()
    }

    private fun onStopGotoClick(v: View?) {
        stopGoto()
    }

    /**
     * Binds icon or photo, name, description and elevation of the waypoint.
     */
    private fun bindWaypoint(ctx: Context, wp: WayPoint) {
        // This local shadows the field, which follows it (and is set later when a thumbnail
        // loads). Without a thumbnail the icon comes from the waypoint's index, and the view is
        // hidden when no icon or drawable resolves.
        val thumbLoaded = waypointThumbProvider.bindThumbnail(wp, ivIcon)
        if (!thumbLoaded) {
            val idx = wp.index
            mapIcons.getIcon(idx)?.iconResId?.let { ResId ->
                ContextCompat.getDrawable(ctx, ResId)?.let {
                    ivIcon.setImageDrawable(it)
                    ivIcon.visibility = View.VISIBLE
                } ?: run {
                    ivIcon.visibility = View.GONE
                }
            } ?: run {
                ivIcon.visibility = View.GONE
            }
        }
        // Writing the field here also clears a true value left from an earlier waypoint when the
        // new one has no cached thumbnail.
        this.thumbLoaded = thumbLoaded

        tvName.text = wp.name

        TextVisibilityHelper.setTextOrHide(tvDesc, wp.note)

        // The elevation row appears only when hasAltitude is true. It reads as the label, a colon,
        // then the formatted altitude.
        if (wp.hasAltitude) {
            val elevationLabel = getString(ResourceIdsF.elevation)
            val altitudeStr = UnitFormatter.formatElevation(wp.altitude.toDouble(), null)
            tvElevation.text = "$elevationLabel: ${altitudeStr.format(ctx)}"
            tvElevation.visibility = View.VISIBLE
        } else {
            tvElevation.visibility = View.GONE
        }

        // This is queued on the view's message queue rather than run now, so the new texts can be
        // laid out first. Once containerPeek is laid out, getPeekHeight measures its real height
        // instead of using the default.
        tvName.post {
            updatePeekHeight()
        }
        updatePinnedButton(wp)
    }

    private fun updatePeekHeight() {
        // Does nothing when the fragment has no context or the base class returns no sheet
        // behavior.
        val ctx = context ?: return
        getSheetBehavior()?.peekHeight = getPeekHeight(ctx)
    }

    // CacheActionListener callbacks
    override fun onItemsChanged(type: CacheActionListener.CacheActionType, affectedIds: LongArray) {
        // Reacts only to waypoint changes that include the shown id. It reloads the waypoint,
        // clears the thumbnail cache so a changed photo is fetched again, and rebinds. Distance,
        // bearing and coordinates are not recomputed here; only showFeatureInfo sets them.
        if (type != CacheActionListener.CacheActionType.WAYPOINT) return
        val currentWp = currentWaypoint ?: return
        if (currentWp.id in affectedIds) {
            waypointManager.getWayPoint(currentWp.id)?.let { wp ->
                context?.let { ctx ->
                    waypointThumbProvider.clearCache()
                    bindWaypoint(ctx, wp)
                }
                // currentWaypoint is replaced even when there is no context and the views were not
                // rebound. If the reload returns null, the old object stays.
                currentWaypoint = wp
            }
        }
    }

    /**
     * When the id is not found, currentWaypoint becomes null but the views keep their earlier
     * content. refreshSheet runs either way.
     */
    override fun showFeatureInfo(ctx: Context, featureId: Long) {
        val wp = waypointManager.getWayPoint(featureId)
        if (wp != null) {
            bindWaypoint(ctx, wp)

            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            // --- Distance / Bearing ---
            LastKnownLocationSource.getLastKnownLocation(ctx)?.let { currentLocation ->
                val distText =
                    UnitFormatter.formatDistanceDefault(geoCalculator.distanceTo(wp.location, currentLocation), null)
                tvDistance.text = distText.format(ctx)
                tvDistance.visibility = View.VISIBLE

                if (prefs.getBoolean("wp.bear", false)) {
                    val bearing = geoCalculator.bearingTo(currentLocation, wp.location)
                    tvBearing.text = "${getString(ResourceIdsF.bearing)}: ${
                        UnitFormatter.formatBearing(
                            bearing.toFloat(), null
                        ).format(ctx, DistanceFormatter.Style.NORMAL)
                    }"
                    tvBearing.visibility = View.VISIBLE
                } else {
                    tvBearing.visibility = View.GONE
                }
            } ?: run {
                tvDistance.visibility = View.GONE
            }

            // --- Coordinates ---
            if (prefs.getBoolean("wp.coords", true)) {
                val formatter = CoordFormatter.fromPrefs(ctx, prefs)
                tvCoords.text = formatter.formatPoint(wp.location)
                coordsContainer.visibility = View.VISIBLE
            } else {
                coordsContainer.visibility = View.GONE
            }

            btWeather.visibility = View.GONE

            // The listener captures this featureId, so it is replaced each time a waypoint is
            // found. When no waypoint is found, the previous listener stays.
            btClose.setOnClickListener { v -> onCloseClick(featureId, v) }

            updateCoords(ctx, wp)
        }
        // This must be set before updateGotoButton, which compares the tracked goto id against
        // currentWaypoint.
        currentWaypoint = wp
        updateGotoButton()
        refreshSheet()
    }

    override fun onItemsDeleted(type: CacheActionListener.CacheActionType, affectedIds: LongArray) {
        // Ignores other item types and calls that come while the fragment is not added. Otherwise
        // it only refreshes the sheet; currentWaypoint is left unchanged.
        if (type != CacheActionListener.CacheActionType.WAYPOINT || !isAdded) return
        refreshSheet()
    }

    /**
     * Inside a TileMapActivity with an overlay manager, this clears the focus on overlay 2 once
     * that overlay is ready. The map is redrawn even when the overlay is not ready.
     */
    override fun clearFeatureOverlay() {
        val act = activity ?: return
        if (act !is TileMapActivity) return
        val overlayManager = act.getOverlayManager() ?: return
        val id = 2
        if (overlayManager.isOverlayReady(id)) {
            val wpLayer = overlayManager.getOverlay(id) as WayPointLayer2
            wpLayer.setFocused(null)
        }
        act.mapView.invalidateMap()
    }

    override fun onThumbnailLoaded(itemId: Long, bmp: Bitmap) {
        val act = activity
        // Drops the bitmap when the fragment is not added or the activity fails
        // PendingIntentFlags.isUsable.
        if (!isAdded || !PendingIntentFlags.isUsable(act)) {
            return
        }
        ivIcon.setImageBitmap(bmp)
        // From here on, a tap on the icon opens the photo instead of the editor.
        thumbLoaded = true
        LogUtil.log("thumbReady")
    }

    override fun updateGotoButton() {
        // Without a tracking binder the button keeps its previous state. Example: with goto id 42
        // and a shown waypoint of id 42, the button becomes selected and stops on click; with a
        // shown waypoint of id 7, it shows the goto label and starts navigation.
        val trackingService = getTrackingBinder() ?: return
        when (trackingService.getGotoWaypointId()) {
            this.currentWaypoint?.id -> {
                btGoto.apply {
                    isSelected = true
                    setText(ResourceIdsF.gotoActive)
                    // The click listener is replaced on every call, so the button's action always
                    // matches its current label.
                    setOnClickListener { v: View? -> this@WaypointInfoFragment.onStopGotoClick(v) }
                    isEnabled = true
                }
            }

            else -> {
                btGoto.apply {
                    isSelected = false
                    setText(ResourceIdsF.gotoWaypoint)
                    setOnClickListener { v: View? -> onGotoClick(v) }
                    isEnabled = true
                }
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = requireContext()
        // These run before onCreateView, which binds views whose setup reads all three fields.
        waypointManager = WayPointManager.getInstance(ctx)
        mapIcons = MapIconDrawer(ctx)
        waypointThumbProvider = PhotoThumbnailCache(ctx, this)
    }

    public override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(ResourceIdsA.waypointInfoSheet, container, false)

        // Peek bindings
        containerPeek = root.findViewById<View>(ResourceIds.containerPeek)
        ivIcon = root.findViewById<ImageView>(ResourceIds.ivIcon)

        tvName = root.findViewById<TextView>(ResourceIds.tvName)
        tvDesc = root.findViewById<TextView>(ResourceIds.tvDesc)
        tvElevation = root.findViewById<TextView>(ResourceIds.tvElevation)
        tvBearing = root.findViewById<TextView>(ResourceIds.tvBearing)
        tvDistance = root.findViewById<TextView>(ResourceIds.tvDistance)

        // Coordinates
        coordsContainer = root.findViewById<View>(ResourceIds.coordsContainer)
        tvCoords = root.findViewById<TextView>(ResourceIds.tvCoords)
        tvCoordsPlugin = root.findViewById<TextView>(ResourceIds.tvCoordsPlugin)

        // Buttons
        btGoto = root.findViewById<Button>(ResourceIds.btGoto)
        btShare = root.findViewById<Button>(ResourceIds.btShare)
        btShare.setOnClickListener { v: View? -> this@WaypointInfoFragment.onShareClick(v) }
        btRoute = root.findViewById<Button>(ResourceIds.btRoute)
        btWeather = root.findViewById<Button>(ResourceIds.btWeather)
        btPinned = root.findViewById<Button>(ResourceIds.btPinned)
        btPinned.setOnClickListener { v: View? -> this@WaypointInfoFragment.onPinClick(v) }
        btClose = root.findViewById<Button>(ResourceIds.btClose)

        IntentTargetResolver[requireContext()]

        val ctx = requireContext()

        // -1 marks a missing id; in that case the views stay empty until showFeatureInfo is
        // called. All views that showFeatureInfo and updateGotoButton write are bound above this
        // point.
        val wpId = arguments?.getLong("featureId") ?: -1L
        if (wpId != -1L) {
            showFeatureInfo(ctx, wpId)
        }
        // A photo thumbnail opens the photo, the map icon the editor.
        ivIcon.setOnClickListener { v: View? ->
            if (thumbLoaded) this@WaypointInfoFragment.onPhotoClick(currentWaypoint?.id ?: wpId, ctx, v) else this@WaypointInfoFragment.onIconClick(v)
        }

        btMore = root.findViewById<Button>(ResourceIds.btMore)
        btMore.setOnClickListener { v: View? -> onMoreClick(ctx, v) }

        // Paired with removeListener in onDestroyView, so change callbacks reach the fragment only
        // while its views exist.
        waypointManager.addListener(this)

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        waypointManager.removeListener(this)
    }

    override fun getPeekHeight(ctx: Context): Int {
        // Example: with a laid-out peek container 200 px tall and a peekPadding of 16 px, the peek
        // height is 216 px. Before the first layout, the default dimension is used instead.
        return if (containerPeek.isLaidOut) {
            resources.getDimensionPixelSize(DimenIds.peekPadding) + containerPeek.height
        } else {
            resources.getDimensionPixelSize(DimenIds.peekHeightDefault)
        }
    }

    override fun onSheetHidden() {
        // The map focus is cleared before the base class handles the hidden sheet.
        clearFeatureOverlay()
        super.onSheetHidden()
    }
}
