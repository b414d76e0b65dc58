/*
 * Lets the user pick a start and an end point, choose a route type, see the calculated route, and
 * store it with a tap on the route card. Points come from the last known location, the fragment
 * arguments, or a waypoint picked in another activity; a picked waypoint arrives in
 * onActivityResult. Each change of a point or of the route type calls computeRoute, which hands
 * the work to RouteViewModel. The fragment learns the outcome only through the LiveData it
 * observes in onCreateView. A route goes to showRoute, which fills the card and the map, and an
 * error clears currentRoute. Saving is allowed only while currentRoute is set.
 */
package app.route.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import app.coords.LastKnownLocationSource
import app.coords.UnitFormatter
import app.routes.RouteRepository
import data.WayPointManager

import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MenuIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.WaypointListFragmentActivity
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.BBox84
import com.miberen.mapapp.model.WayPoint

import routeapi.RouteResult
import routing.RouteType
import app.model.RouteInfo
import geo.Route

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment for generating routes.
 *
 * Reads the optional arguments 'start.gp' and 'end.gp'.
 */
class RoutePlannerFragment : Fragment() {

    /**
     * Null until the location, the arguments or a waypoint pick supplies a point; computeRoute
     * does nothing while either one is null.
     */
    private var startPoint: AGeoPoint? = null
    private var endPoint: AGeoPoint? = null

    private lateinit var startText: TextView
    private lateinit var endText: TextView
    private lateinit var invertButton: ImageButton
    private lateinit var routeTypeSpinner: Spinner
    private lateinit var routeCard: CardView
    private lateinit var infoText: TextView
    /**
     * Looked up among the child fragments; showRoute reaches it only through a safe call.
     */
    private var mapFragment: TileMapPreviewFragment? = null

    /**
     * Turns a point into coordinate text whenever the point has no usable "name" (see
     * setPointText).
     */
    private lateinit var routeProvider: CoordinateFormatter

    /**
     * The last result shown. computeRoute clears it when a new calculation starts, and an error
     * clears it too. The route card saves only while it is non-null.
     */
    private var currentRoute: RouteResult? = null

    /** Calculates the routes with the app's route services, as for the route sheet. */
    private val viewModel: RouteViewModel by viewModels()

    /** The route types of the spinner, in its order. */
    private var routeTypes: List<RouteType> = emptyList()

    /**
     * Any change of route type re-checks the start, so a missing start gets flagged as soon as a
     * type is picked, and calculates the route again.
     */
    private val routeTypeSpinnerItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
            // routeTypes holds the types in the adapter's order, so pos indexes both alike; the
            // type is set before computeRoute so the request uses it.
            viewModel.setRouteType(routeTypes[pos])
            validateStart()
            computeRoute()
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
            // no-op
        }
    }

    private fun useCurrentLocationAsStart() {
        // Returns quietly when the fragment has no context.
        val ctx = context ?: return

        // An existing start is kept; only an empty one is filled.
        if (startPoint == null) {
            val lastKnownLocation = LastKnownLocationSource.getLastKnownLocation(ctx)
            // Without a known location the start stays empty, and validateStart flags it later.
            if (lastKnownLocation != null) {
                // The stored name makes setPointText show the label instead of coordinates.
                startPoint = AGeoPoint(lastKnownLocation.latitude, lastKnownLocation.longitude).apply {
                    putData("name", getString(StringIds.currentLocation))
                }
                setPointText(startText, startPoint)
            }
        }
    }

    private fun validateStart() {
        if (startPoint == null) {
            // Only the start is checked; a missing end gets no error text.
            startText.error = "Choose start!"
        }
    }

    private fun swapEndpoints() {
        // Both points are needed; with one missing the button does nothing, not even the
        // animation.
        if (startPoint != null && endPoint != null) {
            // Spins the button half a turn around its own centre for 300 ms as feedback.
            val animation = RotateAnimation(
                0.0f, 180.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
            animation.duration = 300L
            invertButton.startAnimation(animation)

            // The start is copied before endPoint overwrites it, and the copy becomes the new end.
            val startPointBak = AGeoPoint(startPoint!!)
            startPoint = endPoint
            endPoint = startPointBak

            setPointText(startText, startPoint)
            setPointText(endText, endPoint)
            // The direction changed, so the route is calculated again.
            computeRoute()
        }
    }

    private fun resolveWaypoint(data: Intent): WayPoint? {
        val ctx = context ?: return null

        // Only the first id of "wps_ids" is used; a missing or empty array gives null, and
        // onActivityResult then ignores the result.
        data.getLongArrayExtra("wps_ids")?.let {
            if (it.isNotEmpty()) {
                val wps = WayPointManager.getInstance(ctx)
                return wps.getWayPoint(it.first())
            }
        }
        return null
    }

    private fun onStartClick(view: View) {
        showSelectionMenu(view, REQ_CODE_START_FROM_MAP, REQ_CODE_START_WAYPOINT)
    }

    private fun onEndClick(view: View) {
        showSelectionMenu(view, REQ_CODE_END_FROM_MAP, REQ_CODE_END_WAYPOINT)
    }

    private fun onInverseClick(view: View) {
        swapEndpoints()
    }

    /**
     * A null point leaves the old text unchanged. A missing or blank "name" falls back to
     * formatted coordinates.
     */
    private fun setPointText(tv: TextView, gp: AGeoPoint?) {
        gp?.let {
            val name = it.getData("name") as String?
            if (name == null || name.isBlank()) {
                tv.text = routeProvider.formatPoint(it)
            } else {
                tv.text = name
            }
        }
    }

    /**
     * The waypoint request code travels with the menu click, so the result tells onActivityResult
     * whether to set the start or the end.
     */
    private fun showSelectionMenu(v: View, reqCodeLocationFromMap: Int, reqCodeWaypoint: Int) {
        val ctx = context ?: return

        val popupMenu = PopupMenu(ctx, v)
        popupMenu.inflate(MenuIds.pointSelection)
        popupMenu.setOnMenuItemClickListener { item -> onMenuItemSelected(this, reqCodeWaypoint, item) }
        popupMenu.show()
    }

    private fun onMenuItemSelected(
        fragment: RoutePlannerFragment,
        req_code: Int,
        item: MenuItem
    ): Boolean {
        // Handled items return true so the menu consumes the click; any other id returns false.
        when (item.itemId) {
            ResourceIds.menuFromMap -> {
                Toast.makeText(fragment.requireContext(), "Not implemented !!", Toast.LENGTH_SHORT).show()
                return true
            }
            ResourceIds.menuFromWaypoint -> {
                val intent = Intent(fragment.activity, WaypointListFragmentActivity::class.java)
                intent.putExtra("req_code", 1)
                // The result comes back to onActivityResult with req_code, for example 124 when
                // the start was tapped.
                fragment.startActivityForResult(intent, req_code)
                return true
            }
            else -> return false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled picks, and results without data, leave both points unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return

        // Codes 124 and 126 choose the start or the end; any other code returns before anything is
        // recalculated.
        when (requestCode) {
            REQ_CODE_START_WAYPOINT -> {
                val wp = resolveWaypoint(data) ?: return
                startText.text = wp.name
                // The waypoint becomes the start, under its name.
                startPoint = AGeoPoint(wp.geoPoint).apply { putData("name", wp.name) }
            }
            REQ_CODE_END_WAYPOINT -> {
                val wp = resolveWaypoint(data) ?: return
                endText.text = wp.name
                endPoint = AGeoPoint(wp.geoPoint).apply { putData("name", wp.name) }
            }
            else -> return
        }
        // Flags a start that is still missing, for example after only the end was picked, and
        // recalculates once both points exist.
        validateStart()
        computeRoute()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(LayoutIds.routePlannerFragment, container, false)

        startText = rootView.findViewById<TextView>(ResourceIds.tvStart)
            .apply { setOnClickListener{ onStartClick(it) } }
        endText = rootView.findViewById<TextView>(ResourceIds.tvEnd)
            .apply { setOnClickListener { onEndClick(it) } }
        invertButton = rootView.findViewById<ImageButton>(ResourceIds.btRouteInverse)
            .apply { setOnClickListener { onInverseClick(it) } }
        routeTypeSpinner = rootView.findViewById<Spinner>(ResourceIds.spinnerRouteType).apply {
            onItemSelectedListener = routeTypeSpinnerItemSelectedListener
        }
        routeCard = rootView.findViewById(ResourceIds.routeCard)
        // The card shows the calculated route; tapped, it stores the route.
        routeCard.setOnClickListener {
            // Ignored until a route has been shown. Saving suspends, so it runs in the lifecycle
            // scope.
            if (currentRoute != null) lifecycleScope.launch { saveRoute(RouteRepository.getInstance(requireContext())) }
        }
        infoText = rootView.findViewById(ResourceIds.infoText)

        mapFragment = childFragmentManager.findFragmentById(ResourceIds.mapPreview) as TileMapPreviewFragment

        // The location is tried before the arguments are read, so a "start.gp" argument replaces
        // it.
        if (startPoint == null) {
            useCurrentLocationAsStart()
        }

        routeProvider = CoordFormatter.fromDefaultPrefs(requireContext())

        // Each argument must hold an AGeoPoint, otherwise the cast throws.
        arguments?.let { bundle ->
            if (bundle.containsKey("start.gp")) {
                startPoint = bundle.getParcelable<Parcelable>("start.gp") as AGeoPoint
                setPointText(startText, startPoint)
            }
            if (bundle.containsKey("end.gp")) {
                endPoint = bundle.getParcelable<Parcelable>("end.gp") as AGeoPoint
                setPointText(endText, endPoint)
            }
        }

        val ctx = requireContext()
        // Each new list replaces routeTypes and the adapter together, which keeps spinner
        // positions and list indices in step.
        viewModel.getRouteList().observe(viewLifecycleOwner) { types ->
            routeTypes = types
            routeTypeSpinner.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, types.map { it.getLabel(ctx) })
        }
        // Every route the model posts is shown through showRoute.
        viewModel.getRouteData().observe(viewLifecycleOwner) { showRoute(it) }
        // A null error, which the model posts on success, is skipped. Any message drops the stored
        // result, so the card cannot save a stale route.
        viewModel.getError().observe(viewLifecycleOwner) { error -> error?.let { currentRoute = null; infoText.text = it } }
        // Both calls post an error when no route service is selected.
        viewModel.initRouteService(ctx)
        viewModel.loadRoute(ctx)

        return rootView
    }

    override fun onStart() {
        super.onStart()

        // Flags a missing start each time the fragment starts.
        if (startPoint == null) {
            validateStart()
        }
    }

    /**
     * Calculates the route from the start to the end with the selected route type; nothing while
     * a point is missing. [showRoute] gets the result.
     */
    fun computeRoute() {
        val start = startPoint ?: return
        val end = endPoint ?: return
        // The old result is cleared so that a tap during the calculation cannot save it.
        currentRoute = null
        viewModel.requestRoute(requireContext(), start, end)
    }

    /** Shows the length and time of [route] in the card and its path on the map. */
    private fun showRoute(route: Route) {
        val ctx = context ?: return
        // Takes the whole result, with all its alternatives, from the model; route is only the
        // alternative being shown.
        currentRoute = viewModel.getRouteState().value
        // Distance and duration are formatted with the default units and joined by a comma.
        infoText.text = "${UnitFormatter.formatDistanceDefault(route.info.distance, null).format(ctx)}, " +
            UnitFormatter.formatDuration(route.info.time, null).format(ctx)
        // The map gets the bounding box of the route's points together with the points themselves.
        mapFragment?.showPath(BBox84.fromPoints(route.points), route.points)
    }

    /**
     * Stores the current route under the name "start - end" and opens the route list.
     */
    private suspend fun saveRoute(routeRepository: RouteRepository) {
        // Built from the labels on screen, for example "A - B".
        val routeName = "${startText.text} - ${endText.text}"
        val route = RouteInfo(-1, routeName)
        route.type = 4

        // The insert runs on the IO dispatcher. Only the first alternative's points are stored,
        // passed twice, and a route without points is not inserted.
        withContext(Dispatchers.IO) {
            currentRoute!!.routes.first().points?.let {
                routeRepository.insertRoute(route, it, it)
            } ?: -1L
        }

        // Finishes the host activity, then opens the route list. CLEAR_TOP closes any activities
        // above an existing list activity in the task.
        this.activity?.finish()

        val ctx = activity
        val intent = Intent(ctx, RouteListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Request codes for the pickers; onActivityResult handles only the waypoint codes 124 and 126.
     */
    companion object {
        private const val REQ_CODE_START_FROM_MAP = 123
        private const val REQ_CODE_START_WAYPOINT = 124
        private const val REQ_CODE_END_FROM_MAP = 125
        private const val REQ_CODE_END_WAYPOINT = 126
    }

}
