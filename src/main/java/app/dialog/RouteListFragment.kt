/*
 * Shows up to 25 stored routes of item type 0 and lets the user pick one for the hosting activity.
 * onCreate reads an optional location from the arguments. onCreateView wires up the views and
 * starts loadRoutes, which queries the repository on the IO dispatcher and then fills the
 * RecyclerView through RouteAdapter on the main thread. Without a location the newest routes are
 * listed. With a location, each route that has a first point is tagged with its distance from that
 * location and the list is ordered by that distance. A tap hands the route id to the activity and
 * leaves the screen.
 */
package app.dialog

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.coords.DialogHelper
import app.coords.DistanceFormatter
import app.coords.GeoCalculator
import app.coords.ListLimiter
import app.coords.TimeFormatter
import app.coords.UnitFormatter
import app.model.RouteInfo
import res.CommonStrings
import app.routes.RouteRepository
import app.ui.BaseFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackSaveHost
import com.miberen.mapapp.DistanceComparator
import com.miberen.mapapp.lists.RouteListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fragment to let the user select a route from a list.
 */
class RouteListFragment : BaseFragment() {

    private lateinit var tvTitle: TextView
    private lateinit var containerProgress: View
    private lateinit var recyclerView: RecyclerView

    /**
     * When set, loadRoutes orders routes by distance instead of newest first, and each row shows
     * that distance.
     */
    private var orderLocation: Location? = null

    /**
     * Limit the list to this number of routes.
     */
    private val limit = 25

    /**
     * Little helper class to hold the views for a single route.
     */
    private class RouteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView: TextView = itemView.findViewById(R.id.time)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val descriptionView: TextView = itemView.findViewById(R.id.desc)
        val lengthView: TextView = itemView.findViewById(R.id.length)
        val distanceView: TextView = itemView.findViewById(R.id.dist_from_center)
    }

    /**
     * Simple [RecyclerView.Adapter] to bind a list of routes to a RecyclerView.
     */
    private class RouteAdapter(
        private val ctx: Context,
        private val inflater: LayoutInflater,
        private val routeInfos: List<RouteInfo>,
        private val cb: (RouteInfo) -> Unit
    ) : RecyclerView.Adapter<RouteViewHolder>() {
        private val formatter = DistanceFormatter()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
            return RouteViewHolder(inflater.inflate(R.layout.list_item_route, parent, false))
        }

        override fun getItemCount(): Int {
            return routeInfos.size
        }

        override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
            val routeInfo = routeInfos[position]

            with(holder) {
                timeView.text = TimeFormatter.format(routeInfo.time)
                nameView.text = routeInfo.name

                val desc = routeInfo.description
                if (desc != null && desc.isNotBlank()) {
                    descriptionView.text = desc
                    descriptionView.visibility = View.VISIBLE
                } else {
                    descriptionView.visibility = View.GONE
                }

                // The "dist" entry exists only when loadRoutes computed it, so in newest-first
                // mode the distance view is hidden.
                if (routeInfo.hasData("dist")) {
                    val distMeters = routeInfo.getData("dist")
                    // The value is stored untyped; the distance text is set only when it is a
                    // Double, though the view is shown whenever the entry exists.
                    if (distMeters is Double) {
                        val distInMetersS = UnitFormatter.formatDistanceDefault(distMeters, formatter)
                        distanceView.text = ctx.getString(CommonStrings.distance_x, distInMetersS.format(ctx))
                    }
                    distanceView.visibility = View.VISIBLE
                } else {
                    distanceView.visibility = View.GONE
                }

                val ti = UnitFormatter.formatDistanceDefault(routeInfo.distance, formatter)
                lengthView.text = ti.format(ctx)

                // The listener is replaced on every bind, so a recycled holder always reports the
                // route at its current position.
                itemView.setOnClickListener {
                    cb(routeInfo)
                }
            }
        }
    }

    /**
     * The geo calculator to calculate the distance between the order location and the first
     * point of each route.
     */
    private val store: GeoCalculator by lazy { GeoCalculator() }

    /**
     * Go back to the previous fragment.
     */
    private fun navigateBack() {
        DialogHelper.navigateBack(this)
    }

    /**
     * Load the routes.
     */
    private fun loadRoutes() {
        val appCtx = requireContext()

        val repo = RouteRepository.getInstance(appCtx)
        // Bound to the view lifecycle, so the coroutine is cancelled if the view is destroyed
        // before loading finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            val routes = withContext(Dispatchers.IO) {
                val orderLocation = orderLocation
                if (orderLocation == null) {
                    // Here the query itself applies the limit; the distance branch must read every
                    // route, because distance order is only known after computing it.
                    repo.queryRoutes("itemType=?", arrayOf("0"), "_id DESC", limit.toString())
                } else {
                    val fullList = mutableListOf<RouteInfo>()

                    val routes = repo.queryRoutes("itemType=?", arrayOf("0"), "_id DESC", null)
                    routes.forEach { routeInfo ->
                        val firstPoint = repo.getFirstPoint(routeInfo.id)
                        // Routes without a first point get no distance and are left out of the
                        // list entirely.
                        if (firstPoint != null) {
                            routeInfo.putData("dist", store.distanceFrom(firstPoint, orderLocation.latitude, orderLocation.longitude))
                            fullList += routeInfo
                        }
                        // The list is sorted again after each route is handled; the final order is
                        // the same as one sort by "dist". Example: 40 routes, 3 of them without a
                        // first point, give 37 sorted entries that are passed to ListLimiter.limit
                        // with 25.
                        fullList.sortWith(DistanceComparator("dist"))
                    }
                    ListLimiter.limit(fullList, limit)
                }
            }

            // The progress view is hidden before the context check, so it goes away even when no
            // list is shown.
            containerProgress.visibility = View.GONE

            // Stops without touching the list if the fragment was detached while loading.
            val ctx = context ?: return@launch
            if (routes.isEmpty()) {
                tvTitle.setText(R.string.route_list_title_no_routes)
            } else {
                recyclerView.adapter = RouteAdapter(ctx, layoutInflater, routes) { routeInfo ->
                    // Send the result to the activity
                    val cb = activity
                    // If the activity is not a TrackSaveHost, a tap does nothing and the fragment
                    // stays open.
                    if (cb is TrackSaveHost) {
                        cb.selectRoute(routeInfo.id)
                        navigateBack()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            // Without an "orderLoc" argument, orderLocation stays null and the list is newest
            // first.
            orderLocation = args.getParcelable("orderLoc")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_item_list, container, false)

        val ctx = requireContext()

        // The views are looked up before loadRoutes runs because its coroutine writes to them.
        tvTitle = view.findViewById(R.id.title)
        containerProgress = view.findViewById(R.id.progress)
        recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            val layoutManager = LinearLayoutManager(ctx)
            this.layoutManager = layoutManager

            addItemDecoration(DividerItemDecoration(ctx, layoutManager.orientation))
        }

        loadRoutes()

        view.findViewById<Button>(R.id.btn_sr).apply {
            setOnClickListener {
                // Opens the full route list screen and closes this fragment right away.
                startActivity(Intent(activity, RouteListActivity::class.java))
                navigateBack()
            }
        }

        view.findViewById<Button>(R.id.btn_neg).setOnClickListener {
            navigateBack()
        }

        return view
    }
}
