/*
 * Shows one stored route in detail: name, description, distance, point counts, end coordinates,
 * three travel-time estimates, a map preview, an elevation profile, and a walk mode that moves a
 * marker along the path. onCreateView calls loadRoute, which reads the route in the background,
 * fills the text views, draws the path in the preview and obtains an elevation set that
 * applyElevationSet renders. startWalk builds a PathDistanceInterpolator once; after that the seek
 * bar and a main-thread Handler both write into the shared pathResult and move the map marker and
 * the profile marker to the same distance. Taps on labelled rows reach onClick through viewCodes
 * and open dialogs whose answers return through onMultiValueAction, onTextEntered and
 * onDialogResult. Database and elevation work runs on Dispatchers.IO inside coroutines that resume
 * on the main thread before touching views.
 */
package com.miberen.mapapp

import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.layers.LabelLayer
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.ui.ElevationMarker
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.ui.MultiplyButton
import common.R as CommonR
import data.ElevationDataSet
import app.model.RouteInfo
import app.dialog.ConfirmDialogFragment
import app.dialog.TextInputDialog
import app.dialog.MultiEditDialogFragment
import dialog.MapPointFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.routes.RouteRepository
import app.routes.ElevationRepository
import app.coords.DialogHelper
import app.coords.GridMath
import app.coords.NetworkChecker
import app.coords.PathDistanceInterpolator
import app.coords.InterpolationResult
import app.coords.TimeFormatter
import app.coords.GeoCalculator
import app.coords.UnitFormatter
import app.coords.VisibilityHelper
import utils.startNavigation
import widget.R as WidgetR

/**
 * Acts as its own click listener for the labelled rows, and as the callback for the text-input,
 * multi-edit and confirm dialogs and for taps on the map preview.
 */
class RouteDetailFragment : Fragment(), View.OnClickListener, TextInputDialog.TextInputCallback,
    MultiEditDialogFragment.Callback, TileMapPreviewFragment.Listener, ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Set from the "routeIds" argument only when that array holds exactly one id; otherwise it
     * stays 0 and nothing is loaded.
     */
    private var routeId = 0L
    /**
     * Stays null until loadRoute's background read returns. The menu actions check it, but
     * updateEtaLabel and onClick use !!, so they must run only after a route has loaded.
     */
    private var route: RouteInfo? = null
    private var trackingHelper: TrackingConnection? = null
    /**
     * The stored route points. Distance calculations use these, and they are the fallback path
     * when no contour points exist.
     */
    private var trackPoints: ArrayList<AGeoPoint>? = null
    /**
     * Contour points, loaded only when route.hasContour is true. When present, the map path and
     * the walk interpolator use them in preference to trackPoints.
     */
    private var routePath: ArrayList<AGeoPoint>? = null
    /**
     * The last set passed to applyElevationSet; onPrepareOptionsMenu reads its source to decide
     * whether the profile menu item is shown.
     */
    private var elevData: ElevationDataSet? = null
    /**
     * The walk marker on the map preview. startWalk creates it; its label shows the distance and,
     * when known, the altitude.
     */
    private var mapLayer: LabelLayer.Marker? = null
    /**
     * The marker on the elevation profile. It exists only for routes with elevation, so
     * updateProfileMarker does nothing otherwise.
     */
    private var profileMarker: ElevationMarker? = null
    /**
     * Built once by startWalk. While it is null, seeking and ticking move nothing.
     */
    private var walkCalculator: PathDistanceInterpolator? = null
    /**
     * The distance along the path that the next Handler tick will draw. It grows by a step on each
     * tick and is reset from the seek bar when play starts.
     */
    private var walkDist = 0.0
    /**
     * Set by dragging the seek bar, by pausing and by collapsing the panel. A running tick that
     * sees it set updates once more and then calls stop() instead of rescheduling.
     */
    private var walkStopped = false
    /**
     * Whether the walk panel is open. It is false at creation, so the panel starts hidden.
     */
    private var walkExpanded = false
    /**
     * Guards the one-time setup in startWalk; later toggles only open or close the panel.
     */
    private var profileReady = false
    /**
     * Flipped on each play-button tap. True means the tick loop was just started, as
     * toggleWalkPlay uses it.
     */
    private var walkPaused = false
    /**
     * Default speeds for the three ETA rows, passed through GridMath.round. onCreate may replace
     * them from preferences and onTextEntered changes them.
     */
    private var speed0 = GridMath.round(1.3888888359069824, 0).toFloat()
    private var speed1 = GridMath.round(4.166666507720947, 0).toFloat()
    private var speed2 = GridMath.round(8.333333015441895, 0).toFloat()
    /**
     * The host activity's private preferences. It stays null if there was no activity in onCreate,
     * and saveSpeedPref requires it to be non-null.
     */
    private var prefs: SharedPreferences? = null

    private lateinit var routeMan: RouteRepository
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvDist: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvStartCoord: TextView
    private lateinit var tvEndCoord: TextView
    private lateinit var tvET0Label: TextView
    private lateinit var tvET0: TextView
    private lateinit var tvET1Label: TextView
    private lateinit var tvET1: TextView
    private lateinit var tvET2Label: TextView
    private lateinit var tvET2: TextView
    private lateinit var tvAltMinMax: TextView
    private lateinit var tvAltDataSource: TextView
    private lateinit var tvElevGainLoss: TextView
    private lateinit var tvXYScale: TextView
    private lateinit var tvWalkDist: TextView

    private lateinit var viewflipperElevProfile: ViewFlipper

    private lateinit var elevView: ElevationProfileView
    private lateinit var seekbarWalk: SeekBar

    private lateinit var root: View
    private lateinit var elevContainer: View
    private lateinit var mapContainer: View
    private lateinit var walkContainer: View
    private lateinit var mapPreviewFrag: TileMapPreviewFragment
    private lateinit var btCollapseExpandWalk: ImageButton
    private lateinit var btPlayWalk: ImageButton
    private lateinit var btSpeedMultiply: MultiplyButton

    private lateinit var coordProv: CoordinateFormatter
    private lateinit var dateUtils: TimeFormatter

    /**
     * Created on the first play and reused afterwards. Message 0 is the only message it schedules
     * or removes.
     */
    private var walkHandler: Handler? = null
    /**
     * One reusable result buffer. interpolateAt writes into it from the seek bar, the ticks and
     * startWalk, and each caller reads location and altitude right after its own write.
     */
    private val pathResult = InterpolationResult()
    /**
     * Maps each clickable parent row to its CONTEXT_ code for onClick. Rows that are missing from
     * the map fall to -1 and do nothing.
     */
    private val viewCodes = HashMap<View, Int>()

    /**
     * Computes each ETA into the reused etaInfo instead of allocating a new result object.
     */
    private var etaCalc: EtaCalculator = EtaCalculator()
    private var etaInfo: ETAInfo = ETAInfo()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        val ctx = requireContext()
        dateUtils = TimeFormatter(ctx)
        coordProv = CoordFormatter.fromDefaultPrefs(ctx)
        routeMan = RouteRepository.getInstance(ctx)

        // If there is no activity, this whole block is skipped and the speeds keep their defaults.
        prefs = activity?.getPreferences(FragmentActivity.MODE_PRIVATE)?.apply {
            if (!getBoolean("inited", false)) {
                speed0 = getFloat("speed0", speed0)
                speed1 = getFloat("speed1", speed1)
                speed2 = getFloat("speed2", speed2)
            } else {
                edit().apply {
                    putFloat("speed0", speed0)
                    putFloat("speed1", speed1)
                    putFloat("speed2", speed2)
                    putBoolean("inited", true)
                    apply()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated without attaching it; the fragment manager attaches the returned
        // view.
        val root = inflater.inflate(R.layout.a_route_detail, container, false)

        // This inner view with id root is separate from the inflated view. startWalk scrolls it
        // when it is a ScrollView, and the walk toggles keepScreenOn on it.
        this.root = root.findViewById(R.id.root)

        tvName = root.findViewById(R.id.tv_name)
        // The click listener goes on the row's parent rather than the TextView, so tapping
        // anywhere in the row opens the rename dialog.
        bindTagClick(tvName, CONTEXT_RENAME)

        tvDesc = root.findViewById(R.id.tv_desc)
        bindTagClick(tvDesc, CONTEXT_DESC)

        tvDist = root.findViewById(R.id.tv_dist)
        tvPoints = root.findViewById(R.id.tv_points)
        tvStartCoord = root.findViewById(R.id.tv_start)
        tvEndCoord = root.findViewById(R.id.tv_end)

        tvET0Label = root.findViewById(R.id.tv_et0_label)
        // Each ET label row opens a speed dialog; its code selects which of speed0..speed2 gets
        // edited.
        bindTagClick(tvET0Label, CONTEXT_ET0)
        tvET0 = root.findViewById(R.id.tv_et0)
        tvET1Label = root.findViewById(R.id.tv_et1_label)
        bindTagClick(tvET1Label, CONTEXT_ET1)
        tvET1 = root.findViewById(R.id.tv_et1)
        tvET2Label = root.findViewById(R.id.tv_et2_label)
        bindTagClick(tvET2Label, CONTEXT_ET2)
        tvET2 = root.findViewById(R.id.tv_et2)
        tvElevGainLoss = root.findViewById(R.id.tv_elev_gain_loss)
        tvAltMinMax = root.findViewById(R.id.tv_altitude_min_max)
        tvAltDataSource = root.findViewById(R.id.tv_altitude_data_source)
        viewflipperElevProfile = root.findViewById(R.id.viewflipper_elev_profile)
        elevView = root.findViewById(R.id.elevprofile_view)
        // The profile, tapped, opens larger with the heights of the elevation service.
        elevView.setOnClickListener {
            DialogHelper.showDialogFragment(this, ElevationProfileDialogFragment().apply {
                arguments = Bundle().apply { putLong("elevId", routeId); putBoolean("showNums", true) }
            })
        }
        elevContainer = root.findViewById(R.id.elevprofile_container)
        tvXYScale = root.findViewById(R.id.tv_xyscale)

        val ctx = requireContext()
        mapContainer = root.findViewById(R.id.map_container)
        mapPreviewFrag = childFragmentManager.findFragmentById(R.id.map_preview_frag) as TileMapPreviewFragment
        // The zoom and touch settings and initMap apply only when createTileConfig returns a
        // config. The listener is set either way, so map taps still reach onSingleTapConfirmed.
        mapPreviewFrag.createTileConfig(ctx)?.apply {
            enablePinchZoom(true)
            enableMultiTouchControls(true)
            showZoomControls(true)
            mapPreviewFrag.initMap(ctx, this)
        }
        mapPreviewFrag.setListener(this)

        // Starts the same elevation request as the "get elevation profile" menu item.
        root.findViewById<Button>(R.id.bt_get_profile).apply {
            setOnClickListener {
                loadElevationProfile()
            }
        }

        tvWalkDist = root.findViewById(R.id.tv_walk_distance)
        btCollapseExpandWalk = root.findViewById(R.id.btTogglePanel)
        // Hidden until applyElevationSet finds that the route has contour points.
        btCollapseExpandWalk.visibility = View.GONE
        // The first tap builds the walk before opening the panel; later taps only open or close
        // it.
        btCollapseExpandWalk.setOnClickListener {
            startWalk()
        }

        btPlayWalk = root.findViewById(R.id.btPlay)
        // Starts selected. updatePlayButton keeps it selected while walkPaused is false or the
        // walk is stopped.
        btPlayWalk.isSelected = true
        btPlayWalk.setOnClickListener {
            toggleWalkPlay()
        }

        btSpeedMultiply = root.findViewById(R.id.multi_button_speed)
        // The handler reads this factor on every tick, so changing it alters the step size during
        // playback.
        btSpeedMultiply.multiplyFactor = 4

        walkContainer = root.findViewById(R.id.walk_container)
        walkContainer.visibility = if (walkExpanded) View.VISIBLE else View.GONE
        seekbarWalk = root.findViewById(R.id.seekbar_walk)

        seekbarWalk.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set by code, as setSeekProgress does during playback, returns here so
                // ticks and seeking never feed each other.
                if (!fromUser) return
                val ctx = context ?: return
                // Dragging stops playback. A pending tick sees walkStopped, draws once more and
                // calls stop().
                walkStopped = true
                updatePlayButton()
                // Progress is a distance along the path, because startWalk sets max to the
                // truncated total length; a path 1523.8 long gives max 1523.
                val currentDist = progress.toLong()
                walkCalculator?.interpolateAt(currentDist.toDouble(), pathResult)
                val distStr = UnitFormatter.formatDistanceDefault(currentDist.toDouble(), null).format(ctx)
                tvWalkDist.text = distStr
                mapLayer?.also { marker ->
                    marker.location.set(pathResult.getGeoPoint())
                    showDistanceLabel(pathResult, distStr)
                    with(mapPreviewFrag) {
                        // The map recenters only when the marker is following or has left the
                        // visible area, so a position the user panned to is otherwise kept.
                        if (marker.isFollowing || marker.isClipped) {
                            mapView()?.setMapCenter(marker.location)
                        }
                    }
                }
                mapPreviewFrag.redraw()
                updateProfileMarker(currentDist.toFloat(), pathResult)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // With no arguments, no "routeIds" key, or more than one id, the view is shown without any
        // route data.
        arguments?.let { args ->
            if (args.containsKey("routeIds")) {
                val routeIds = args.getLongArray("routeIds")
                if (routeIds != null && routeIds.size == 1) {
                    routeId = routeIds[0]
                    loadRoute(routeId)
                }
            }
        }
        return root
    }

    /**
     * Stores the TextView as the parent's tag, makes the parent clickable and records the request
     * code that onClick will look up for that parent.
     */
    private fun bindTagClick(tv: TextView, reqCode: Int) {
        (tv.parent as View).let { parent ->
            parent.tag = tv
            parent.setOnClickListener(this)
            viewCodes[parent] = reqCode
        }
    }

    /**
     * Hides the whole parent row, so its label disappears together with the value.
     */
    private fun hideView(tv: TextView) {
        (tv.parent as View).visibility = View.GONE
    }

    /**
     * Truncates toward zero, e.g. 12.96 becomes 12, matching the whole-number units of the seek
     * bar.
     */
    private fun setSeekProgress(currentDist: Double) {
        seekbarWalk.progress = currentDist.toInt()
    }

    /**
     * Renders an elevation set: the min/max and gain/loss texts, the profile view, the data source
     * line, the flipper page, the walk toggle and the ETA rows.
     */
    private fun applyElevationSet(elevDataSet: ElevationDataSet) {
        elevData = elevDataSet
        tvAltMinMax.text = StringUtil.concat(
            UnitFormatter.formatElevation(elevDataSet.getMinElevation(), null),
            " / ",
            UnitFormatter.formatElevation(elevDataSet.getMaxElevation(), null)
        )
        tvElevGainLoss.text = StringUtil.concat(
            UnitFormatter.formatElevation(elevDataSet.getElevationGain(), null),
            " / ",
            UnitFormatter.formatElevation(elevDataSet.getElevationLoss(), null)
        )
        // The scale text is written only after the view has computed the set and found data;
        // onFailed leaves the previous text in place.
        elevView.setElevationDataSet(elevDataSet, object : ElevationDataSet.Callback {
            override fun onComputed(elevationDataSet: ElevationDataSet) {
                if (elevationDataSet.hasData()) {
                    tvXYScale.text = elevView.xyScaleString
                }
            }

            override fun onFailed() {
            }
        })
        tvAltDataSource.text = "${getString(R.string.data_source)}: ${elevDataSet.getSourceLabel(requireContext())}"
        tvAltDataSource.visibility = View.VISIBLE
        // Page 1 shows the profile. loadElevationProfile shows page 0 while a request is pending,
        // and loadRoute shows page 2 when no elevation data exists.
        viewflipperElevProfile.displayedChild = 1
        elevContainer.let {
            VisibilityHelper.show(it.context, it)
        }
        // The walk toggle appears only for routes with contour points, whatever the elevation
        // source.
        btCollapseExpandWalk.visibility = if (route?.hasContour == true) View.VISIBLE else View.GONE
        // Refreshes the ETA rows here as well as in loadRoute, so they show the current speeds.
        updateEtaLabels()
    }

    /**
     * The label is distString alone, or distString plus a second line with the altitude when the
     * result has one.
     */
    private fun showDistanceLabel(pointOnPathResult: InterpolationResult, distString: String) {
        mapLayer?.also { layer ->
            val labelText = StringBuilder(distString)
            if (pointOnPathResult.hasAltitude) {
                labelText.append("\n").append(getString(CommonR.string.altitude)).append(": ")
                labelText.append(UnitFormatter.formatElevation(pointOnPathResult.altitude, null))
            }
            layer.setText(labelText.toString())
        }
    }

    /**
     * A null, empty or whitespace-only text hides the whole row instead of showing an empty value.
     */
    private fun bindTextView(tv: TextView, text: String?) {
        if (text != null && !text.isBlank()) {
            tv.text = text
        } else {
            hideView(tv)
        }
    }

    private fun showPointDialog(gp: AGeoPoint) {
        val dlg = MapPointFragment()
        val args = Bundle()
        args.putParcelable("gpoint", gp)
        dlg.arguments = args
        DialogHelper.showDialogFragment(this, dlg)
    }

    /**
     * Does nothing when the repository returns no first point, for example for id -1 when no route
     * is loaded.
     */
    private fun navigateToRoutePoint(routeId: Long) {
        routeMan.getFirstPoint(routeId)?.also { rp ->
            rp.startNavigation(requireContext())
        }
    }

    private fun saveSpeedPref(pKey: String, speed: Float) {
        // apply() writes asynchronously; the new speed is already held in its field, so nothing
        // here waits for the write.
        prefs!!.edit().apply {
            putFloat(pKey, speed)
            apply()
        }
    }

    /**
     * Starts or pauses playback, creating the tick Handler on first use.
     */
    private fun toggleWalkPlay() {
        // xor true flips the flag.
        walkPaused = walkPaused xor true
        // Playback (re)starts when the flip leaves walkPaused true, or when the walk had been
        // stopped by seeking or collapsing. It resumes from the seek bar's current position.
        if (walkPaused || walkStopped) {
            walkStopped = false
            walkDist = seekbarWalk.progress.toDouble()
            if (walkHandler == null) {
                // Bound to the main looper, so handleMessage runs on the main thread and can
                // update views.
                walkHandler = object : Handler(Looper.getMainLooper()) {
                    // Ends playback: drops any pending tick, resets walkPaused, refreshes the
                    // button and lets the screen turn off again.
                    private fun stop() {
                        removeMessages(0)
                        walkPaused = false
                        updatePlayButton()
                        root.keepScreenOn = false
                    }

                    override fun handleMessage(msg: Message) {
                        // Once the fragment is detached the tick returns without rescheduling, so
                        // the loop ends.
                        val ctx = context ?: return
                        val speedMultiPly = btSpeedMultiply.multiplyFactor
                        // distance advanced on each tick
                        val posIncr = (speedMultiPly * .24)
                        walkCalculator?.also { pathCalc ->
                            pathCalc.interpolateAt(walkDist, pathResult)
                            val distStr = UnitFormatter.formatDistanceDefault(walkDist, null).format(ctx)
                            tvWalkDist.text = distStr
                            pathCalc.interpolateAt(walkDist, pathResult)
                            mapLayer?.also { marker ->
                                marker.location.set(pathResult.getGeoPoint())
                                showDistanceLabel(pathResult, distStr)
                                setSeekProgress(walkDist)
                                with(mapPreviewFrag) {
                                    mapView()?.also {
                                        it.setMapCenter(marker.location)
                                        it.invalidateMap()
                                    }
                                }
                            }
                            updateProfileMarker(walkDist.toFloat(), pathResult)

                            // With multiplyFactor 4, each tick adds 0.96; at one tick per 20 ms
                            // that is about 48 per second, so a path 1000 long takes about 21 s,
                            // not counting processing time.
                            walkDist += posIncr
                            // When stopped, no tick is rescheduled and stop() runs after this
                            // final update.
                            if (!walkStopped) {
                                // Ticking continues while walkDist is at most totalLength; the
                                // first step past the end is clamped instead.
                                if (!(walkDist > pathCalc.totalLength)) {
                                    walkHandler?.sendEmptyMessageDelayed(0, 20L)
                                    return
                                }
                                // Clamps to the truncated total so the seek bar lands exactly on
                                // max, e.g. 1523.8 becomes 1523, and then stops.
                                walkDist = pathCalc.totalLength.toLong().toDouble()
                                setSeekProgress(walkDist)
                            }
                            stop()
                        }
                    }
                }
            }
            // Keeps the screen on while ticking; stop() and the pause branch clear it.
            root.keepScreenOn = true
            walkHandler?.sendEmptyMessage(0)

        } else {
            // Pausing marks the walk stopped and removes the pending tick, so the next play
            // resumes from the seek bar.
            walkStopped = true
            walkHandler?.also { h ->
                h.removeMessages(0)
            }
            root.keepScreenOn = false
        }
        updatePlayButton()
    }

    /**
     * Opens or closes the walk panel and keeps the map marker and profile marker visible only
     * while it is open.
     */
    private fun toggleWalkPanel() {
        walkExpanded = !walkExpanded
        updatePlayButton()

        btCollapseExpandWalk.isSelected = walkExpanded
        if (!walkExpanded) {
            // Collapsing the panel also stops playback through the walkStopped flag.
            walkStopped = true
            VisibilityHelper.hide(walkContainer.context, walkContainer)
        } else {
            VisibilityHelper.show(walkContainer.context, walkContainer)
            with(mapPreviewFrag) {
                mapView()?.also { view ->
                    view.setZoomLevel(view.layer?.getDefaultZoom() ?: 12)
                    mapLayer?.also { marker ->
                        view.setMapCenter(marker.location)
                    }
                }
            }
        }
        mapLayer?.also { marker ->
            marker.isVisible = walkExpanded
        }
        mapPreviewFrag.redraw()
        profileMarker?.setVisible(walkExpanded)
    }

    /**
     * Does nothing until a route has loaded. The first call sets up the walk; later calls only
     * toggle the panel.
     */
    private fun startWalk() {
        route?.also { route ->
            if (!walkExpanded && !profileReady) {
                // The interpolator is built off the main thread and primed at distance 0, so
                // pathResult holds the start point for placing the markers.
                CoroutineScope(Dispatchers.Main).launch {
                    val e0 = withContext(Dispatchers.IO) {
                        (routePath ?: trackPoints)?.let { pathPoints ->
                            PathDistanceInterpolator(pathPoints).also {
                                it.interpolateAt(0.0, pathResult)
                            }
                        }
                    }
                    walkCalculator = e0
                    // With no path points, walkCalculator stays null and the panel is not opened.
                    if (e0 == null) return@launch
                    context?.also { ctx ->
                        if (route.hasElevation) {
                            // Altitude interpolation and the profile marker are set up only for
                            // routes with elevation; an existing marker is shown again rather than
                            // added twice.
                            e0.listener = PathDistanceInterpolator.AltitudeInterpolator()
                            profileMarker = if (profileMarker == null) {
                                elevView.addMarker(ctx, 0f, pathResult.altitude.toFloat())
                            } else {
                                profileMarker?.setVisible(true)
                                profileMarker
                            }
                        }
                        mapLayer = mapPreviewFrag.addMarker(ctx, pathResult.getGeoPoint())
                        mapLayer?.setLabelEnabled(true)
                        // The first label shows the formatted time of the start point; distances
                        // replace it once seeking or playback begins.
                        showDistanceLabel(pathResult, dateUtils.formatTime(pathResult.time))
                        tvWalkDist.text = UnitFormatter.formatDistanceDefault(0.0, null).format(ctx)

                        // Sets the seek bar range to the truncated total length, so one progress
                        // step is one unit of distance.
                        seekbarWalk.max = e0.totalLength.toInt()

                        // Set before scrolling, so later calls skip the setup even if the scroll
                        // is skipped.
                        profileReady = true
                        // Scrolls by the offset between the map container and the root when that
                        // offset is positive, bringing the map into view.
                        if (root is ScrollView) {
                            val loc0 = IntArray(2)
                            root.getLocationOnScreen(loc0)
                            val y0 = loc0[1]
                            mapContainer.getLocationInWindow(loc0)
                            val y1 = loc0[1] - y0
                            if (y1 > 0) {
                                (root as ScrollView).smoothScrollBy(0, y1)
                            }
                        }
                    }
                    // Runs after setup even when the context was gone, so the panel still opens.
                    toggleWalkPanel()
                }
            } else {
                toggleWalkPanel()
            }
        }
    }

    /**
     * Moves the profile marker to the current distance and altitude and redraws the profile; it
     * does nothing without a marker or context.
     */
    private fun updateProfileMarker(currentDistance: Float, pointOnPathResult: InterpolationResult) {
        val ctx = context ?: return
        profileMarker?.also {
            it.update(
                currentDistance,
                pointOnPathResult.altitude.toFloat(),
                UnitFormatter.formatElevation(pointOnPathResult.altitude, null).format(ctx)
            )
            elevView.invalidate()
        }
    }

    /**
     * Chooses the speed by which label was passed in, computes the duration for the route's
     * distance into etaInfo, and shows the speed in the label and the duration in the value. It
     * requires route to be non-null.
     */
    private fun updateEtaLabel(tvLabel: TextView, tvVal: TextView) {
        val ctx = context ?: return

        val speed = when (tvLabel) {
            tvET0Label -> speed0
            tvET1Label -> speed1
            tvET2Label -> speed2
            else -> 1f
        }

        val info = etaCalc.calculate((route!!.distance).toFloat(), speed, 0f, etaInfo)
        tvLabel.text = StringUtil.concat("ET ", UnitFormatter.formatSpeed(speed.toDouble(), null).format(ctx))
        tvVal.text = UnitFormatter.formatDuration(info.getDuration(), null).format(ctx)
    }

    private fun updateEtaLabels() {
        updateEtaLabel(tvET0Label, tvET0)
        updateEtaLabel(tvET1Label, tvET1)
        updateEtaLabel(tvET2Label, tvET2)
    }

    /**
     * The button is selected while the tick loop is not running from the last tap, or while the
     * walk is stopped.
     */
    private fun updatePlayButton() {
        btPlayWalk.isSelected = !(walkPaused) || walkStopped
    }

    /**
     * values[0] is the name and values[1] the description. Both columns are written even if only
     * one changed, and the route is then read again.
     */
    override fun onMultiValueAction(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (actionCode == CONTEXT_RENAME || actionCode == CONTEXT_DESC) {
            CoroutineScope(Dispatchers.Main).launch {
                val m = withContext(Dispatchers.IO) {
                    val name = values[0]
                    val desc = values[1]
                    ContentValues().apply {
                        put("name", name)
                        put("desc", desc)
                    }.also {
                        routeMan.updateRow(routeId, it)
                    }
                    routeMan.getRouteInfo(routeId)
                }
                m?.also { route ->
                    this@RouteDetailFragment.route = m
                    tvName.text = route.name
                    (tvDesc.parent as View).also { v ->
                        if (!route.description.isNullOrBlank()) {
                            // The description row is shown only for a non-blank description and
                            // hidden otherwise.
                            tvDesc.text = route.description
                            VisibilityHelper.show(v.context, v)
                        } else {
                            VisibilityHelper.hide(v.context, v)
                        }
                    }
                    Toast.makeText(activity, R.string.changes_saved, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns false and sets an error for blank, unparseable or non-positive input; returns true
     * once a speed is accepted or unchanged.
     */
    override fun onTextEntered(actionCode: Int, editText: EditText, value: String): Boolean {
        if (!value.isBlank()) {
            val speedVal = try {
                // Parses the EditText's current text rather than the value parameter.
                val speedInput = editText.text.toString().toFloat().apply {
                    if (this <= 0f) {
                        editText.error = getString(WidgetR.string.value_must_be_positive)
                        return false
                    }
                }
                // Scales the entry by 10/36 before storing it, so an entry of 36 is stored as 10
                // and 18 as 5.
                speedInput * 10f / 36f
            } catch (e: NumberFormatException) {
                editText.error = e.localizedMessage
                return false
            }
            when (actionCode) {
                CONTEXT_ET0 -> {
                    // An unchanged speed is accepted without redrawing or saving.
                    if (speedVal == speed0) return true
                    speed0 = speedVal
                    updateEtaLabel(tvET0Label, tvET0)
                    saveSpeedPref("speed0", speedVal)
                }
                CONTEXT_ET1 -> {
                    if (speedVal == speed1) return true
                    speed1 = speedVal
                    updateEtaLabel(tvET1Label, tvET1)
                    saveSpeedPref("speed1", speedVal)
                }
                CONTEXT_ET2 -> {
                    if (speedVal == speed2) return true
                    speed2 = speedVal
                    updateEtaLabel(tvET2Label, tvET2)
                    saveSpeedPref("speed2", speedVal)
                }
            }
            return true
        }
        editText.error = getString(R.string.value_required)
        return false
    }

    /**
     * Dispatches taps on rows registered by bindTagClick. Any other view maps to -1 and matches no
     * branch.
     */
    override fun onClick(v: View) {
        val reqCode = viewCodes[v] ?: -1
        when (reqCode) {
            CONTEXT_RENAME,
            CONTEXT_DESC -> {
                // Passes 1 for the description row and 0 for the name row.
                RouteDialogs.showRouteDialog(this, route!!, reqCode, if (reqCode == CONTEXT_DESC) 1 else 0)
            }
            CONTEXT_ET0,
            CONTEXT_ET1,
            CONTEXT_ET2 -> {
                // Looks up the current speed so the dialog can be pre-filled with it.
                val curr = when (reqCode) {
                    CONTEXT_ET0 -> speed0
                    CONTEXT_ET1 -> speed1
                    CONTEXT_ET2 -> speed2
                    else -> 1f
                }
                TextInputDialog().apply {
                    val args = Bundle()
                    args.putString("name.hint", this@RouteDetailFragment.getString(R.string.speed_hint))
                    // Pre-fills the formatted value of the current speed, without its unit.
                    args.putString("name.sug", UnitFormatter.formatSpeed(curr.toDouble(), null).valueText)
                    arguments = args
                }.also {
                    // The request code is the CONTEXT_ code of the tapped row.
                    it.setTargetFragment(this, reqCode)
                    DialogHelper.showDialogFragment(this, it)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Order 10 places the download item after the others, which all use order 0.
        menu.add(0, MENU_CACHE_ALONG, 10, R.string.downloadTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_VIEW, 0, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, MENU_RENAME, 0, R.string.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, MENU_DELETE, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, MENU_GET_ALTI_PROFILE, 0, R.string.get_elevation_profile).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_SHOW_CALC_DIST, 0, CommonR.string.calculate).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, MENU_ROUTE_POINTS, 0, R.string.route_points).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_CACHE_ALONG -> {
                // Passes the route id so the download dialog can work along this route.
                TileCacheDownloadDialog.show(requireActivity(), 1, routeId)
                return true
            }
            MENU_VIEW -> {
                route?.also { route ->
                    openRouteView(route.id)
                }
                return true
            }
            MENU_RENAME -> {
                route?.also { route ->
                    RouteDialogs.showRouteDialog(this, route, CONTEXT_RENAME)
                }
                return true
            }
            MENU_DELETE -> {
                route?.also { route ->
                    RouteDialogs.delete(requireActivity(), route.id)
                }
                return true
            }
            MENU_GET_ALTI_PROFILE -> {
                // Requests the profile from the elevation service, just like the profile button
                // does.
                loadElevationProfile()
                return true
            }
            MENU_CALC_TRACK_DISTANCE -> {
                val ctx = context
                // When trackPoints is still null, an empty list is passed to pathLength.
                val dist = GeoCalculator().pathLength(trackPoints.orEmpty())
                Toast.makeText(ctx, UnitFormatter.formatDistanceDefault(dist, null).format(requireContext()), Toast.LENGTH_LONG).show()
                return true
            }
            MENU_SHOW_DESC -> {
                (tvDesc.parent as View).also {
                    if (it.visibility == View.VISIBLE) {
                        VisibilityHelper.hide(it.context, it)
                    } else {
                        VisibilityHelper.show(it.context, it)
                    }
                }
                return true
            }
            MENU_NAVIGATE -> {
                navigateToRoutePoint(route?.id ?: -1L)
                return true
            }
            MENU_ROUTE_POINTS -> {
                startActivity(Intent(context, P2PRoutePointListActivity::class.java).putExtra("route_id", routeId))
                return true
            }
            MENU_SHOW_CALC_DIST -> {
                // The confirm dialog carries MENU_SHOW_CALC_DIST as its action; onDialogResult
                // checks that code before calculating.
                val dlg = ConfirmDialogFragment()
                dlg.arguments = Bundle().apply {
                    putString("title", getString(CommonR.string.calculate))
                    putString("msg", getString(R.string.confirm_msg))
                    putString("bt.pos.txt", getString(CommonR.string.calculate))
                    putInt("action", MENU_SHOW_CALC_DIST)
                }
                DialogHelper.showDialogFragment(this, dlg)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /** The confirmed "Calculate" shows the length of the route points, as MENU_CALC_TRACK_DISTANCE does. */
    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        // Other action codes are ignored.
        if (actionCode == MENU_SHOW_CALC_DIST) {
            val dist = GeoCalculator().pathLength(trackPoints.orEmpty())
            Toast.makeText(context, UnitFormatter.formatDistanceDefault(dist, null).format(requireContext()), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs again after each invalidateOptionsMenu in loadRoute and loadElevationProfile, so
     * visibility follows the loaded state.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(MENU_GET_ALTI_PROFILE)?.apply {
            // The profile item is hidden until a route has loaded and while no network is
            // available.
            isVisible = if (route != null && NetworkChecker.isNetworkAvailable(requireContext())) {
                // It stays visible when no elevation set has been applied, or when the applied
                // set's source is anything other than 2.
                elevData.let { it == null || it.getSource() != 2 }
            } else {
                false
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // A new connection is made on every resume and unbound on pause; openRouteView uses it
        // only while its service is available.
        trackingHelper = TrackingConnection(requireContext())
    }

    override fun onPause() {
        super.onPause()
        trackingHelper?.unbind()
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        // A tap on the map preview opens the map activity for this single route id;
        // FLAG_ACTIVITY_SINGLE_TOP reuses that activity if it is already on top.
        val intent = Intent(activity, IntentTargetResolver.get(requireContext()).getMapActivityClass()).apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.miberen.view.what", "com.miberen.view.route")
            putExtra("routeIds", longArrayOf(routeId))
        }
        startActivity(intent)
        return true
    }

    /**
     * CONTEXT_ values serve both as viewCodes entries and as dialog action codes; MENU_ values are
     * the menu item ids.
     */
    companion object {
        private const val CONTEXT_RENAME = 0
        private const val CONTEXT_DESC = 1
        private const val CONTEXT_ET0 = 2
        private const val CONTEXT_ET1 = 3
        private const val CONTEXT_ET2 = 4

        private const val MENU_VIEW = 1
        private const val MENU_RENAME = 2
        private const val MENU_DELETE = 3
        private const val MENU_GET_ALTI_PROFILE = 4
        private const val MENU_CALC_TRACK_DISTANCE = 5
        private const val MENU_SHOW_DESC = 6
        private const val MENU_NAVIGATE = 7
        private const val MENU_ROUTE_POINTS = 8
        private const val MENU_SHOW_CALC_DIST = 9
        private const val MENU_CACHE_ALONG = 10
    }

    /**
     * Does nothing without a bound service or when canShowRoute refuses. Otherwise it opens the
     * map activity for the route and finishes the host activity.
     */
    private fun openRouteView(routeId: Long) {
        trackingHelper?.also { helper ->
            helper.getService()?.also { tracker ->
                val activity = requireActivity()
                if (RouteActions.canShowRoute(activity, tracker, routeId)) {
                    val intent = Intent(context, IntentTargetResolver.get(requireContext()).getMapActivityClass()).apply {
                        action = Intent.ACTION_VIEW
                        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("com.miberen.view.what", "com.miberen.view.route")
                        putExtra("routeIds", longArrayOf(routeId))
                    }
                    startActivity(intent)
                    this.activity?.finish()
                }
            }
        }
    }

    private fun loadElevationProfile() {
        // Without a loaded route no request is made and the flipper keeps its page.
        val route = route ?: return
        val prevChild = viewflipperElevProfile.displayedChild
        // Shows page 0 while the request runs; the page that was shown before is kept so a failure
        // can restore it.
        viewflipperElevProfile.displayedChild = 0
        val ctx = requireContext()
        val routeSrc = ElevationRepository.getInstance(ctx)
        routeSrc.requestElevationProfile(route.id, object : ElevationRepository.LoadCallback {
            override fun onResult(result: ElevationRepository.LoadResult) {
                if (result.getStatus() == ElevationRepository.LoadResult.Status.OK) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // The data set is built off the main thread and applied only if the
                        // fragment is still added. The menu is then refreshed so the profile item
                        // can hide.
                        val elevDataSet = withContext(Dispatchers.IO) {
                            routeSrc.createElevationDataSet(result.getData())
                        }
                        if (elevDataSet != null && isAdded) {
                            applyElevationSet(elevDataSet)
                            activity?.invalidateOptionsMenu()
                        }
                    }
                } else if (isAdded) {
                    // On failure the previous page returns and the service's message is shown, or
                    // a generic error when there is none.
                    viewflipperElevProfile.displayedChild = prevChild
                    Toast.makeText(
                        context, result.getMessage() ?: getString(CommonR.string.error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }

    /**
     * Loads the route on the main thread's coroutine scope, doing the reads on IO, then fills
     * every section in order: header, ETAs, points, map, coordinates and elevation.
     */
    private fun loadRoute(routeId: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            // A missing route leaves everything unfilled, apart from refreshing the menu.
            route = withContext(Dispatchers.IO) { routeMan.getRouteInfo(routeId) }
            // Refreshes the menu so the profile item reflects the loaded route.
            activity?.invalidateOptionsMenu()
            route?.also { route ->
                context?.also { ctx ->
                    val routeName = route.name
                    activity?.apply {
                        title = StringUtil.concat(getString(CommonR.string.route), " \"", routeName, "\"")
                    }
                    tvName.text = routeName
                    bindTextView(tvDesc, route.description)
                    tvDist.text = UnitFormatter.formatDistanceDefault(route.distance, null).format(ctx)

                    updateEtaLabels()

                    // Reads the points, and the contour points when the route has them, in the
                    // background. The bounding box comes from the points, or the whole world when
                    // there are none.
                    val bbox = withContext(Dispatchers.IO) {
                        val points = routeMan.getRoutePoints(routeId)
                        trackPoints = points
                        if (route.hasContour) {
                            routePath = routeMan.getContourPoints(routeId)
                        }
                        if (points != null) BBox84.fromPoints(points) else BBox84.WORLD
                    }
                    // The point count, followed by " / " and the contour point count when contour
                    // points exist, e.g. "120 / 845".
                    StringBuilder().apply {
                        append(route.points.toString())
                        routePath?.also {
                            append(" / ")
                            append(it.size.toString())
                        }
                    }.also {
                        tvPoints.text = it.toString()
                    }
                    // Without points, the map, coordinates and elevation sections are left as they
                    // are.
                    val trackPts = trackPoints ?: return@launch
                    // Draws the contour when it exists; otherwise it draws the stored points.
                    mapPreviewFrag.showPath(bbox, routePath ?: trackPts)
                    VisibilityHelper.show(ctx, mapContainer)

                    // An empty list hides the start row; otherwise tapping it opens the point
                    // dialog for that coordinate.
                    trackPts.firstOrNull()?.also { firstPt ->
                        tvStartCoord.text = coordProv.formatPoint(firstPt)
                        tvStartCoord.setOnClickListener {
                            showPointDialog(firstPt)
                        }
                    } ?: hideView(tvStartCoord)

                    trackPts.lastOrNull()?.also { lastPt ->
                        tvEndCoord.text = coordProv.formatPoint(lastPt)
                        tvEndCoord.setOnClickListener {
                            showPointDialog(lastPt)
                        }
                    } ?: hideView(tvEndCoord)

                    // Prefers a cached elevation set from the repository.
                    val cachedElevationSet = ElevationRepository.getInstance(ctx).getCachedElevationDataSet(routeId)
                    val pathPts = routePath

                    // Without a cached set, one is built from the contour points using the route's
                    // elevation source. Without contour points, or when the built set has no data,
                    // page 2 is shown and nothing is applied.
                    val elevSet = if (cachedElevationSet != null) {
                        cachedElevationSet
                    } else if (pathPts != null && pathPts.isNotEmpty()) {
                        val elevDataSet = withContext(Dispatchers.IO) {
                            ElevationDataSet().fromPoints(pathPts).apply {
                                setSource(route.elevation)
                            }
                        }
                        if (!elevDataSet.hasData()) {
                            viewflipperElevProfile.displayedChild = 2
                            null
                        } else {
                            elevDataSet
                        }
                    } else {
                        viewflipperElevProfile.displayedChild = 2
                        null
                    }
                    if (elevSet != null) {
                        applyElevationSet(elevSet)
                    }
                }
            }
        }
    }
}
