/*
 * Runs the route planning sheet over the map. It shows the start and end points, buttons for route
 * types and for alternatives, and a bottom sheet with distance, time, an elevation profile and
 * expandable detail sections. onCreate reads the endpoints from the arguments. onCreateView wires
 * the views, adds the bottom content to the activity's bottom_sheet and observes RouteViewModel,
 * whose LiveData drive the updates. Choosing a route type, swapping the endpoints or receiving a
 * new list of route types asks the view model for a route; results reach the RouteLayer through
 * getRouteState and the summary views through getRouteData. Start stores the route, begins
 * navigation and removes the sheet, while onDestroyView detaches what was added to the activity.
 */
package app.route.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.coords.DistanceFormatter
import app.coords.LogUtil
import app.coords.TextVisibilityHelper
import app.coords.UnitFormatter
import app.routes.RouteRepository
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.FindLocationsByNameFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteDialogs
import com.miberen.mapapp.RouteInstructionsFragment
import com.miberen.mapapp.RouteLayer
import com.miberen.mapapp.ScreenTileMapView2
import com.miberen.mapapp.TileMapActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.route.AbstractRouteDetailsFragment
import com.miberen.mapapp.route.RouteRoadClassesFragment
import com.miberen.mapapp.route.RouteSurfaceFragment
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.view.ExpandableTitledLinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import geo.AltitudePoint
import data.ElevationDataSet
import geo.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import routeapi.RouteResult
import routing.RouteType
import routeinfo.RouteSummary
import widgets.ButtonCoordinator

/**
 * Holds lateinit views that only exist between onCreateView and onDestroyView, so the helper
 * methods that touch them must run while the view exists; the LiveData observers are bound to
 * viewLifecycleOwner for that reason.
 */
class RouteSheetFragment : Fragment() {

    companion object

    private lateinit var rootView: View

    private lateinit var tvRouteStart: TextView
    private lateinit var tvRouteEnd: TextView
    private lateinit var tvError: TextView
    private lateinit var btRouteInverse: ImageButton

    private lateinit var btRouteTypeCoordinator: ButtonCoordinator
    /**
     * The route type button currently shown as selected, kept so the next choice can clear its
     * selected state.
     */
    private var selectedRouteTypeButton: View? = null

    private lateinit var btRouteAlternativesCoordinator: ButtonCoordinator
    /**
     * The alternative button currently in bold, kept so a click on another alternative can reset
     * it to the default typeface.
     */
    private var selectedAlternativeButton: Button? = null

    private lateinit var bottomSheetView: View
    private lateinit var tvDistance: TextView
    private lateinit var tvTime: TextView
    private lateinit var btStart: Button
    private lateinit var elevView: ElevationProfileView
    private lateinit var tvElevViewXYScale: TextView
    private lateinit var tvElevMin: TextView
    private lateinit var tvElevMax: TextView
    private lateinit var tvElevGain: TextView
    private lateinit var tvElevLoss: TextView
    /**
     * Assigned in onCreateView only when the activity has a bottom_sheet view; toggleBottomSheet
     * and the instructions listener read it.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * The endpoints come from the fragment arguments and change only through swapRouteEndpoints; a
     * route is requested only when both are set.
     */
    private var startPoint: AGeoPoint? = null
    private var endPoint: AGeoPoint? = null

    private lateinit var cProv: CoordinateFormatter

    private lateinit var mapActivity: TileMapActivity
    private var mapView: ScreenTileMapView2? = null
    private var routeOverlay: RouteLayer? = null

    private lateinit var expandableSurfaceTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableRoadClassesTitleView: ExpandableTitledLinearLayout
    private lateinit var expandableInstructionsTitleView: ExpandableTitledLinearLayout

    /**
     * Bounding box of the last route shown, used by showSelectedRoute to decide whether the zoom
     * must change.
     */
    private var lastBox: BBox84? = null

    private val formatter = DistanceFormatter()

    private val viewModel: RouteViewModel by activityViewModels()

    /**
     * Forwards a click to onRouteTypeSelected together with the type and the button it belongs to,
     * so the fragment can move the selection mark.
     */
    private class RouteTypeClickListener(
        val type: RouteType,
        private val sheetFragment: RouteSheetFragment,
        private val button: Button,
        private val ctx: Context
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            sheetFragment.onRouteTypeSelected(type, button, ctx)
        }
    }

    /**
     * Does nothing unless both endpoints are set.
     */
    private fun swapRouteEndpoints() {
        val sp = startPoint ?: return
        val ep = endPoint ?: return

        // Turns the swap button half a turn about its centre over 300 ms to show the swap.
        val rotate = RotateAnimation(
            0f, 180f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 300
        }
        btRouteInverse.startAnimation(rotate)

        // The old end becomes the start, and the old start is passed through the AGeoPoint
        // constructor to become the end; the labels then show the new order.
        startPoint = ep
        endPoint = AGeoPoint(sp)

        setRoutePointLabel(tvRouteStart, startPoint)
        setRoutePointLabel(tvRouteEnd, endPoint)

        // The non-null assertions hold because both values were just assigned from the non-null
        // locals.
        viewModel.requestRoute(requireContext(), startPoint!!, endPoint!!)
    }

    /**
     * Builds a route title, based on the configured route endpoints.
     */
    private fun buildRouteTitle(): String {
        // When both points carry a "name" entry the title joins the two names through
        // route_from_to; if either is missing, the repository derives a unique name from the
        // generic route string.
        val startName = startPoint?.getData("name") as String?
        val endName = endPoint?.getData("name") as String?
        return if (startName != null && endName != null) {
            getString(routelib.R.string.route_from_to, startName, endName)
        } else {
            RouteRepository.getInstance(requireContext()).getUniqueName(getString(corelib.R.string.route))
        }
    }

    /**
     * Stores [route] under the sheet's title the first time, keeping the id in its info, so that
     * the instructions and Start share one stored route; a route newly calculated is stored anew.
     */
    private fun storeRoute(route: Route): Long {
        // An id of -1 marks a route that is not stored yet. After the first save the id is written
        // into route.info, so the instructions list and Start reuse that id instead of saving
        // again.
        if (route.info.id == -1L) {
            route.info.name = buildRouteTitle()
            route.info.id = RouteRepository.getInstance(mapActivity).saveRoute(route)
        }
        return route.info.id
    }

    /**
     * Removes the fragment by the [tag].
     */
    private fun removeFragmentByTagInternal(tag: String): Boolean {
        // Returns true only when a fragment with the tag was found and a remove transaction was
        // committed.
        val fm = parentFragmentManager
        fm.findFragmentByTag(tag)?.let { removeFrag ->
            fm.beginTransaction().remove(removeFrag).commit()
            return true
        }
        return false
    }

    private fun showElevationProfile(route: Route) {
        // Uses the route's elevation points when it has them and falls back to its plain points;
        // the callback fills the scale and the min, max, gain and loss labels.
        elevView.setElevationDataSet(
            ElevationDataSet().fromPoints(route.getElevationPoints() ?: route.points),
            object : ElevationDataSet.Callback {
                override fun onComputed(elevationDataSet: ElevationDataSet) {
                    // The callback can arrive after the fragment has left its context, in which
                    // case the labels are left alone.
                    val ctx = context ?: return
                    tvElevViewXYScale.text = elevView.xyScaleString

                    val gain = UnitFormatter.formatElevation(
                        elevationDataSet.getElevationGain(),
                        formatter
                    ).format(ctx)
                    val loss = UnitFormatter.formatElevation(
                        elevationDataSet.getElevationLoss(),
                        formatter
                    ).format(ctx)
                    tvElevMin.text = UnitFormatter.formatElevation(
                        elevationDataSet.getMinElevation(),
                        formatter
                    ).format(ctx)
                    tvElevMax.text = UnitFormatter.formatElevation(
                        elevationDataSet.getMaxElevation(),
                        formatter
                    ).format(ctx)
                    tvElevGain.text = gain
                    tvElevLoss.text = loss
                }

                override fun onFailed() {
                }
            }
        )
    }

    /**
     * A null point leaves the label unchanged.
     */
    private fun setRoutePointLabel(tv: TextView, gp: AltitudePoint?) {
        if (gp == null) return

        // Label priority is a WayPoint's name, then a non-blank "name" entry of an AGeoPoint, then
        // the coordinates formatted by cProv. For example, an AGeoPoint whose name is blank shows
        // its coordinates.
        val name = if (gp is WayPoint) {
            gp.name
        } else {
            if (gp is AGeoPoint) {
                (gp.getData("name") as String?)?.let {
                    if (!it.isBlank()) {
                        tv.text = it
                        return
                    }
                }
            }
            cProv.formatPoint(gp)
        }
        tv.text = name
    }

    /**
     * Show the [FindLocationsByNameFragment] in order to find a location by a name.
     */
    private fun showLocationSearch(gp: AltitudePoint?) {
        // The search fragment is added to the overlay container under the tag that dismissOverlays
        // removes later; any failure while adding it is only logged.
        try {
            val frag = FindLocationsByNameFragment()
            parentFragmentManager.beginTransaction()
                .add(R.id.route_overlay_container, frag, "frag_spec_loc_by_name")
                .commit()
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }

    /**
     * Save the route and start the navigation
     */
    private fun launchNavigation() {
        // Storing the route and building its summary run on Dispatchers.Default, and the
        // navigation steps then run back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {

            val summary = withContext(Dispatchers.Default) {
                // With no route data the block yields null and the launch ends without navigating.
                viewModel.getRouteData().value?.let {
                    storeRoute(it)
                    return@withContext RouteSummary.fromRoute(it)
                }
                return@withContext null
            } ?: return@launch

            // Navigation starts before this sheet is removed and routing mode is left.
            mapActivity.startNavigation(summary)
            mapActivity.supportFragmentManager.beginTransaction().remove(this@RouteSheetFragment)
                .commit()
            mapActivity.exitRoutingMode()
        }
    }

    /**
     * Removes the route alternatives overlay and launches the navigation.
     */
    private fun stopRouteCalculation() {
        // Removes the alternatives overlay from the map before the navigation starts.
        routeOverlay?.let { mapActivity.mapView.removeOverlay(it) }
        launchNavigation()
    }

    /**
     * Sets the visibility of the bottom sheet either to collapsed or expanded.
     */
    private fun toggleBottomSheet() {
        // Any state other than collapsed, such as expanded or settling, leads to collapsed.
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    /**
     * Refreshes the details fragment with the given tag (fragment-id), if it is shown.
     */
    private fun openDetailsFragment(tag: String) {
        // Does nothing when no fragment with the tag is shown; a fragment that is shown is cast to
        // AbstractRouteDetailsFragment and asked to reload its details.
        parentFragmentManager.findFragmentByTag(tag)?.apply {
            (this as AbstractRouteDetailsFragment).updateDetails()
        }
    }

    /**
     * Shows the route alternatives, if available.
     */
    private fun showRouteAlternatives(routeAlternativesCount: Int) {
        val ctx = context ?: return

        // A single route needs no choice, so the row is hidden unless there are at least two. For
        // example, a count of 3 produces buttons labelled 1, 2 and 3.
        val doShow = routeAlternativesCount > 1
        btRouteAlternativesCoordinator.getContainer().visibility = if (doShow) View.VISIBLE else View.GONE
        if (doShow) {
            var button: Button
            // The old buttons are cleared first so each new result rebuilds the row from scratch.
            btRouteAlternativesCoordinator.clear()
            for (i in 0 until routeAlternativesCount) {
                button = RouteDialogs.createButton(
                    ctx,
                    (i + 1).toString(),
                    btRouteAlternativesCoordinator.getContainer()
                )
                // The progress value serves as the index of the selected alternative; the button
                // whose index matches it starts selected and bold.
                button.isSelected = viewModel.getProgress().value?.toInt() == i
                if (button.isSelected) {
                    button.typeface = Typeface.DEFAULT_BOLD
                    selectedAlternativeButton = button
                }
                button.setOnClickListener {
                    // A click on the alternative already selected changes nothing; otherwise the
                    // bold mark moves and setProgress triggers the progress observer, which passes
                    // the index to the overlay.
                    if (viewModel.getProgress().value?.toInt() != i) {
                        selectedAlternativeButton?.apply {
                            isSelected = false
                            typeface = Typeface.DEFAULT
                        }
                        button.apply {
                            isSelected = true
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        selectedAlternativeButton = button
                        viewModel.setProgress(i)
                    }
                }
                btRouteAlternativesCoordinator.addButton(button)
            }
        }
    }

    /**
     * Updates the calculated route inside the map view.
     */
    private fun applyRouteResult(routeResult: RouteResult) {
        routeOverlay?.setRoutes(routeResult.routes)
    }

    /**
     * Show the supported route types.
     */
    private fun showRouteTypes(routeTypes: List<RouteType>) {
        val ctx = context ?: return

        var button: Button
        // Rebuilds the type row so it matches the latest list, marking the type the view model has
        // selected.
        btRouteTypeCoordinator.clear()
        for (type in routeTypes) {
            button = RouteDialogs.createRouteTypeButton(ctx, type, btRouteTypeCoordinator.getContainer())
            button.isSelected = type == viewModel.getSelectedRouteType()
            if (button.isSelected) {
                selectedRouteTypeButton = button
            }
            button.setOnClickListener(
                RouteTypeClickListener(type, this, button, ctx)
            )
            btRouteTypeCoordinator.addButton(button)
        }
        // Each new list of route types starts a calculation for the current endpoints.
        calculateRoute(ctx, startPoint, endPoint)
    }

    private fun onRouteTypeSelected(routeType: RouteType, button: Button, ctx: Context) {
        // Choosing the type that is already selected neither moves the mark nor requests a route.
        if (routeType == viewModel.getSelectedRouteType()) {
            return
        }
        selectedRouteTypeButton?.isSelected = false
        button.isSelected = true
        selectedRouteTypeButton = button
        viewModel.setRouteType(routeType)

        val z1 = startPoint
        val p = endPoint

        // With a missing endpoint only the type is changed, and no route is requested.
        if (z1 != null && p != null) {
            viewModel.requestRoute(ctx, z1, p)
        }
    }

    /**
     * Request the calculation of a route with start at [startGP] and end at [endGP]
     */
    private fun calculateRoute(
        ctx: Context,
        startGP: AGeoPoint?,
        endGP: AGeoPoint?
    ) {
        // Without both endpoints neither the labels nor the map are touched.
        if (startGP == null || endGP == null) return

        setRoutePointLabel(tvRouteStart, startGP)
        setRoutePointLabel(tvRouteEnd, endGP)

        // mapView and routeOverlay stay null until the first calculation, so the progress observer
        // and applyRouteResult do nothing before it. The overlay is the same layer removed in
        // stopRouteCalculation and onDestroyView.
        mapView = mapActivity.mapView
        routeOverlay =
            routeOverlay ?: RouteLayer.create(ctx).also { mapActivity.mapView.addOverlay(it) }
        // Routing mode is entered before the first request, and onDestroyView or launchNavigation
        // leave it again.
        mapActivity.enterRoutingMode()

        viewModel.requestRoute(ctx, startGP, endGP)
    }

    /**
     * Display the route for a selected alternative.
     */
    private fun showSelectedRoute(selectedRoute: Route?) {
        if (selectedRoute == null) return
        val ctx = context ?: return

        // The summary supplies the bounding box, the distance and the travel time shown below.
        val sum = RouteSummary.fromRoute(selectedRoute)

        val box = sum.getBBox()
        val center = box.getCenter()
        // The zoom changes only for the first route or for one that leaves the previous box. For
        // example, picking an alternative that lies inside the last box keeps the zoom and only
        // recentres the map.
        if (lastBox == null || lastBox?.contains(box) == false) {
            mapView?.apply {
                val zoom = getZoomLevelForBBox(box)
                setZoomLevel(zoom)
            }
        }
        // The box is stored through the BBox84 constructor, so the next route is compared against
        // this one.
        lastBox = BBox84(box)
        mapView?.apply {
            setMapCenter(
                center.latitude,
                center.longitude
            )
        }
        mapView?.invalidateMap()

        // Distance and duration are formatted with the shared DistanceFormatter for the current
        // context.
        tvDistance.text = UnitFormatter.formatDistanceDefault(
            sum.getDistance(),
            formatter
        ).format(ctx)
        tvTime.text = UnitFormatter.formatDuration(
            sum.getTravelTime().time,
            formatter
        ).format(ctx)

        showElevationProfile(selectedRoute)

        // Sections with no data are hidden, and shown again for a later route that has data.
        if (selectedRoute.surfaces == null) {
            expandableSurfaceTitleView.visibility = View.GONE
        } else {
            expandableSurfaceTitleView.visibility = View.VISIBLE
            openDetailsFragment("frag_surface")
        }
        if (selectedRoute.roadClasses == null) {
            expandableRoadClassesTitleView.visibility = View.GONE
        } else {
            expandableRoadClassesTitleView.visibility = View.VISIBLE
            openDetailsFragment("frag_road_classes")
        }
    }

    /**
     * Only true if the event should be handled by this fragment and not passed to the map view.
     */
    fun shouldInterceptTouch(x: Float, y: Float): Boolean {
        return false
    }

    fun dismissOverlays(): Boolean {
        // Dismisses one layer per call: the instructions first, and only if none were removed, the
        // location search; true means something was removed.
        return if (collapseInstructions()) true else removeFragmentByTagInternal("frag_spec_loc_by_name")
    }

    fun collapseInstructions(): Boolean {
        // The header is collapsed even when no instructions fragment was shown.
        val removed = removeFragmentByTagInternal("frag_instr")
        expandableInstructionsTitleView.setExpanded(false)
        return removed
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The endpoints are read from the "startPoint" and "endPoint" parcelables; without
        // arguments both stay null and no route is calculated.
        arguments?.let {
            startPoint = BundleCompat.getParcelable(it, "startPoint", AGeoPoint::class.java)
            endPoint = BundleCompat.getParcelable(it, "endPoint", AGeoPoint::class.java)
        }

        // The route service is set up before onCreateView asks the view model to load a route.
        viewModel.initRouteService(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.frag_route_sheet, container, false)

        // On compact layouts the header is hidden unless route_header_always_visible forces it to
        // stay.
        if (!resources.getBoolean(R.bool.route_header_always_visible)
            && resources.getBoolean(corelib.R.bool.compact_layout)
        ) {
            rootView.findViewById<ViewGroup>(R.id.route_header).visibility = View.GONE
        }

        // Closing goes through the activity's route controller.
        rootView.findViewById<View>(R.id.bt_close).setOnClickListener {
            (activity as TileMapActivity).getRouteController()?.close()
        }

        tvRouteStart = rootView.findViewById(R.id.tv_route_start)
        tvRouteStart.setOnClickListener {
            showLocationSearch(startPoint)
        }

        tvRouteEnd = rootView.findViewById(R.id.tv_route_end)
        tvError = rootView.findViewById(R.id.tv_error)

        btRouteInverse = rootView.findViewById(R.id.bt_route_inverse)
        btRouteInverse.setOnClickListener {
            swapRouteEndpoints()
        }

        btRouteTypeCoordinator =
            ButtonCoordinator(rootView.findViewById<ViewGroup>(R.id.route_types_container))

        btRouteAlternativesCoordinator =
            ButtonCoordinator(rootView.findViewById<ViewGroup>(R.id.route_alternatives_container))

        mapActivity = activity as TileMapActivity
        cProv = CoordFormatter.fromDefaultPrefs(requireContext())


        // The bottom content is inflated here but lives in the activity's bottom_sheet, not under
        // rootView.
        bottomSheetView =
            inflater.inflate(R.layout.route_sheet_bottom, container, false)
        tvDistance = bottomSheetView.findViewById(R.id.tv_distance)
        tvTime = bottomSheetView.findViewById(R.id.tv_time)
        btStart = bottomSheetView.findViewById(R.id.bt_start)
        // Start stays disabled until the getHasRoute observer reports a route.
        btStart.isEnabled = false
        btStart.setOnClickListener {
            stopRouteCalculation()
        }
        elevView = bottomSheetView.findViewById(R.id.elev_view)
        // Caps the x/y scale of the elevation profile at 10.
        elevView.setXyScaleMax(10.0)

        tvElevViewXYScale = bottomSheetView.findViewById(R.id.tv_elev_xy_scale)
        tvElevMin = bottomSheetView.findViewById(R.id.tv_elev_min)
        tvElevMax = bottomSheetView.findViewById(R.id.tv_elev_max)
        tvElevGain = bottomSheetView.findViewById(R.id.tv_elev_gain)
        tvElevLoss = bottomSheetView.findViewById(R.id.tv_elev_loss)

        expandableSurfaceTitleView = bottomSheetView.findViewById(R.id.expandable_surface)
        // Expanding adds the surface details fragment inside its section with the details
        // animations; collapsing removes it by the same tag that openDetailsFragment looks up.
        expandableSurfaceTitleView.setExpandedStateChangedListener(object :
            ExpandableTitledLinearLayout.ExpandedStateChangedListener {
            override fun onExpandedStateChanged(expanded: Boolean) {
                if (expanded) {
                    parentFragmentManager.beginTransaction()
                        .setCustomAnimations(
                            corelib.R.anim.details_enter,
                            corelib.R.anim.details_exit
                        )
                        .add(
                            R.id.expandable_surface,
                            RouteSurfaceFragment(),
                            "frag_surface"
                        ).commit()
                } else {
                    removeFragmentByTagInternal("frag_surface")
                }
            }
        })
        expandableRoadClassesTitleView =
            bottomSheetView.findViewById(R.id.expandable_road_classes)
        // Works like the surface section, for the road class details.
        expandableRoadClassesTitleView.setExpandedStateChangedListener(
            object : ExpandableTitledLinearLayout.ExpandedStateChangedListener {
                override fun onExpandedStateChanged(expanded: Boolean) {
                    if (expanded) {
                        parentFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                corelib.R.anim.details_enter,
                                corelib.R.anim.details_exit
                            )
                            .add(
                                R.id.expandable_road_classes,
                                RouteRoadClassesFragment(),
                                "frag_road_classes"
                            ).commit()
                    } else {
                        removeFragmentByTagInternal("frag_road_classes")
                    }
                }
            })

        expandableInstructionsTitleView =
            bottomSheetView.findViewById(R.id.expandable_instructions)
        expandableInstructionsTitleView.setExpandedStateChangedListener(
            object : ExpandableTitledLinearLayout.ExpandedStateChangedListener {
                override fun onExpandedStateChanged(expanded: Boolean) {
                    if (expanded) {
                        // The instructions list opens in the overlay container rather than inside
                        // the section, and the sheet collapses after it is added.
                        parentFragmentManager.beginTransaction()
                            .setCustomAnimations(
                                corelib.R.anim.instructions_enter,
                                corelib.R.anim.instructions_exit
                            )
                            .add(
                                R.id.route_overlay_container,
                                RouteInstructionsFragment().apply {
                                    // The list reads a stored route, so the route shown is stored for it.
                                    val id = viewModel.getRouteData().value?.let { storeRoute(it) } ?: -1L
                                    // Without route data the id passed to the list is -1.
                                    arguments = Bundle().apply { putLong("route_id", id) }
                                },
                                "frag_instr"
                            ).commit()
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    } else {
                        // The section's collapse removes the instructions fragment.
                        collapseInstructions()
                    }
                }

            })

        // When the activity has no bottom_sheet the content is not shown, and bottomSheetBehavior
        // is not assigned.
        val bottomSheet = mapActivity.findViewById<LinearLayout>(R.id.bottom_sheet)
        bottomSheet?.let {
            bottomSheetBehavior = BottomSheetBehavior.from(it)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // The sheet cannot be hidden, so at least its peek height with the summary stays on
            // screen.
            bottomSheetBehavior.peekHeight = resources.getDimensionPixelSize(R.dimen.route_sheet_peek_height)
            bottomSheetBehavior.isHideable = false
            it.addView(bottomSheetView)
            // A tap on the sheet toggles it between collapsed and expanded.
            it.setOnClickListener {
                this@RouteSheetFragment.toggleBottomSheet()
            }
        }

        // The observers are bound to the fragment view's lifecycle.
        viewModel.getError().observe(viewLifecycleOwner) {
            // The error label is hidden when there is no error text.
            TextVisibilityHelper.setTextOrHide(tvError, it)
        }
        viewModel.loadRoute(requireContext())

        val owner = viewLifecycleOwner
        viewModel.getRouteList().observe(owner) {
            showRouteTypes(it)
        }

        viewModel.getRouteId().observe(owner) {
            // The value from getRouteId is used as the number of alternatives.
            showRouteAlternatives(it.toInt())
        }

        viewModel.getProgress().observe(owner) { index ->
            routeOverlay?.let {
                it.setSelectedIndex(index)
                mapView?.invalidateMap()
            }
        }

        viewModel.getHasRoute().observe(owner) {
            // Start and both button rows are enabled together only while a route exists; the
            // reduced alpha marks Start as unavailable.
            btStart.isEnabled = it
            btStart.alpha = if (it) 1.0f else 0.5f
            LogUtil.log("route ready: $it")

            btRouteTypeCoordinator.setButtonsEnabled(it)
            btRouteAlternativesCoordinator.setButtonsEnabled(it)
        }

        viewModel.getRouteState().observe(owner) {
            applyRouteResult(it)
        }

        // Every change of the selected route updates the map view, the summary and the detail
        // sections.
        viewModel.getRouteData().observe(owner) {
            showSelectedRoute(it)
        }

        return rootView
    }

    override fun onDestroyView() {
        // Undoes what onCreateView attached to the activity: the sheet content, routing mode and
        // the route overlay.
        val bottomSheet = mapActivity.findViewById<LinearLayout>(R.id.bottom_sheet)
        // The view must be removed here because the bottom sheet belongs to the activity and
        // outlives this view.
        bottomSheet?.removeView(bottomSheetView)

        mapActivity.exitRoutingMode()
        routeOverlay?.let { mapActivity.mapView.removeOverlay(it) }
        super.onDestroyView()
    }
}
