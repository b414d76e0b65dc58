/*
 * Shows a dialog listing saved waypoints whose itemType is 0 and hands the one the user taps to
 * the hosting activity. onCreate reads the arguments that set the mode, request code, row limit
 * and an optional reference location. onCreateView finds the views and starts loading; the query
 * runs on the IO dispatcher, and back on Main the progress view is hidden and either an adapter is
 * installed or the title reports that there are no waypoints. With a reference location, rows are
 * waypoints within the distance cutoff sorted nearest first, and each carries a "dist" value that
 * the adapter displays. A tap reports the waypoint according to the mode and then closes the
 * dialog.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.coords.BitmapCache
import app.coords.DialogHelper
import app.coords.DistanceFormatter
import app.coords.GeoCalculator
import app.coords.ListLimiter
import app.coords.LogUtil
import app.coords.TimeFormatter
import app.coords.UnitFormatter
import res.CommonStrings
import data.WayPointManager
import com.miberen.mapapp.CacheActionCallback
import com.miberen.mapapp.CacheActionListener
import com.miberen.mapapp.MapIconDrawer
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackSaveHost
import com.miberen.mapapp.DistanceComparator
import com.miberen.mapapp.lists.WaypointListActivity
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.WayPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

@StabilityInferred(parameters = 0)
class WaypointPickerFragment : DialogFragment() {

    companion object

    /**
     * Mode 0 shows the manager button and reports picks to TrackSaveHost. Mode 1 hides the button
     * and reports through CacheActionCallback. Any other value hides the button and a tap only
     * closes the dialog.
     */
    private var mode = 0
    private var reqCode = 0
    /**
     * Stays 25 when the "wp_limit" argument is absent.
     */
    private var waypointLimit = 25
    /**
     * A non-null value switches loading from newest-first to distance-sorted.
     */
    private var orderLocation: Location? = null

    private val geoCalculator by lazy { GeoCalculator() }

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvTitle: TextView
    private lateinit var containerProgress: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments bundle, every field keeps its default.
        arguments?.let { b ->
            mode = b.getInt("mode", 0)
            waypointLimit = b.getInt("wp_limit", waypointLimit)
            orderLocation = b.getParcelable("orderLoc")
            reqCode = b.getInt("reqCode", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.df_waypoint_picker, container, false)

        val ctx = requireContext()

        tvTitle = v.findViewById(R.id.title)
        tvTitle.setText(R.string.select_waypoint)

        containerProgress = v.findViewById(R.id.progress_container)
        recyclerView = v.findViewById(R.id.waypoint_list)
        val lm = LinearLayoutManager(ctx)
        recyclerView.layoutManager = lm
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, lm.orientation))

        // This must run after containerProgress, tvTitle and recyclerView are assigned, because
        // the Main part of the coroutine uses all three.
        loadWaypoints()

        val managerBtn = v.findViewById<Button>(R.id.btn_manager)
        managerBtn.setText(R.string.waypoint_manager)
        if (mode == 0) {
            managerBtn.setOnClickListener {
                // The dialog closes right after the manager activity starts, so it is not left
                // open behind it.
                startActivity(Intent(requireContext(), WaypointListActivity::class.java))
                navigateBack()
            }
        } else {
            managerBtn.visibility = View.GONE
        }

        v.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            navigateBack()
        }

        return v
    }

    private fun navigateBack() {
        DialogHelper.dismissDialog(this)
    }

    private fun loadWaypoints() {
        val wpDb = WayPointManager.getInstance(requireContext())
        // Each call starts its own coroutine on the Main dispatcher; only the block inside
        // withContext runs on IO.
        CoroutineScope(Dispatchers.Main).launch {
            val results = withContext(Dispatchers.IO) {
                val ol = orderLocation
                if (ol == null) {
                    // Newest first by _id; the limit goes in as text, for example 25 becomes "25".
                    wpDb.queryWayPoints("itemType=?", arrayOf("0"), "_id DESC", waypointLimit.toString())
                } else {
                    val ref = AGeoPoint.fromLocation(ol)

                    // waypoints within 100 km, nearest first
                    val tmp = wpDb.queryWayPoints("itemType=?", arrayOf("0"), null, null)
                    val res = ArrayList<WayPoint>()
                    tmp.forEach { wp ->
                        val dist = geoCalculator.distance(ref, wp.geoPoint)
                        if (dist < 100000) {
                            wp.putData("dist", dist)
                            res += wp
                        }
                    }
                    // The sort comes before ListLimiter.limit, so the limit is applied to the
                    // nearest-first order. The value limit returns becomes the result.
                    res.sortWith(DistanceComparator("dist"))
                    ListLimiter.limit(res, waypointLimit)
                }
            }

            containerProgress.visibility = View.GONE
            // If the fragment has no context by the time the query finishes, the progress view is
            // still hidden but no list or empty message is shown.
            context?.let { ctx ->
                if (results.isEmpty())
                    tvTitle.setText(R.string.no_waypoints)
                else
                    recyclerView.adapter = WaypointAdapter(
                        ctx,
                        layoutInflater,
                        results,
                        cb = { waypoint ->
                            activity?.let { act ->
                                when (mode) {
                                    // Activities that don't implement the interface get no
                                    // callback; the dialog still closes below.
                                    0 -> {
                                        if (act is TrackSaveHost)
                                            act.onWaypointPicked(waypoint)
                                    }
                                    // Passes reqCode through unchanged, together with the waypoint
                                    // id, so the receiver can match the pick to its request.
                                    1 -> {
                                        if (act is CacheActionCallback)
                                            act.onItemSelected(CacheActionListener.CacheActionType.WAYPOINT, reqCode, waypoint.id)
                                    }
                                }
                                // Runs after every tap, whatever the mode, as long as the activity
                                // is still attached.
                                navigateBack()
                            }
                        }
                    )
            }
        }
    }

    /**
     * Binds each WayPoint to a row and calls cb with it when the row is tapped.
     */
    private class WaypointAdapter(
        private val ctx: Context,
        private val inflater: LayoutInflater,
        private val waypoints: List<WayPoint>,
        private val cb: (wp: WayPoint) -> Unit
    ) : RecyclerView.Adapter<WaypointViewHolder>() {

        /**
         * One formatter is reused for the altitude and distance text of every row.
         */
        private val df = DistanceFormatter()
        private val wpDb = WayPointManager.getInstance(ctx)
        private val miDrawer = MapIconDrawer(ctx)
        /**
         * Cached bitmaps are looked up by the waypoint id as a string.
         */
        private val bmpCache = BitmapCache(ctx)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WaypointViewHolder {
            val itemView = inflater.inflate(R.layout.li_waypoint_picker, parent, false)
            return WaypointViewHolder(itemView)
        }

        override fun getItemCount() = waypoints.size

        /**
         * Only the first photo is checked. It counts only if its file still exists and the cache
         * returns a bitmap for it. When this returns false, the caller falls back to the map icon.
         */
        private fun loadThumbnail(wp: WayPoint, thumb: ImageView): Boolean {
            val photos = wpDb.getPhotos(wp.id)
            if (photos.isNotEmpty()) {
                val photo = photos.first()
                val photoFile = File(photo.path)
                LogUtil.log("${wp.name} : containsPhoto $photoFile")
                if (photoFile.exists()) {
                    val bitmap = bmpCache[wp.id.toString()]
                    if (bitmap != null) {
                        thumb.setImageBitmap(bitmap)
                        return true
                    }
                }
            }

            return false
        }

        private fun bindWaypoint(holder: WaypointViewHolder, idx: Int) {
            val waypoint = waypoints[idx]

            holder.thumbnail.run {
                if (!loadThumbnail(waypoint, this)) {
                    // The icon is chosen by waypoint.index; if getIcon returns null, no image is
                    // set here.
                    miDrawer.getIcon(waypoint.index)?.let {
                        setImageResource(it.iconResId)
                    }
                }
            }

            // The time row is filled for every waypoint; the note, extra and distance rows below
            // are shown or hidden case by case.
            holder.timeView.text = TimeFormatter.formatDateTime(waypoint.time)

            holder.nameView.run {
                text = waypoint.name
            }

            // A null note is treated as empty, so notes that are empty or only whitespace hide the
            // row.
            var note = waypoint.note ?: ""
            if (note.isNotEmpty() && !note.isBlank()) {
                holder.noteView.run {
                    visibility = View.VISIBLE
                    text = note
                }
            } else {
                holder.noteView.visibility = View.GONE
            }

            if (waypoint.hasAltitude) {
                // Builds text such as "Altitude: " followed by the elevation formatted in the
                // user's units.
                val s = StringBuilder(ctx.getString(CommonStrings.altitude))
                s.append(": ")
                val alt = UnitFormatter.formatElevation(waypoint.altitude.toDouble(), df).format(ctx)
                s.append(alt)

                holder.extraView.run {
                    visibility = View.VISIBLE
                    text = s.toString()
                }
            } else {
                holder.extraView.visibility = View.GONE
            }

            // "dist" is only set in the distance-sorted query, so this row appears only in that
            // mode. The value read here is the one stored from geoCalculator.distance.
            if (waypoint.hasData("dist")) {
                holder.distanceView.run {
                    text = ctx.getString(
                        CommonStrings.distance_x,
                        UnitFormatter.formatDistanceDefault(waypoint.getData("dist") as Double, df).format(ctx)
                    )
                    visibility = View.VISIBLE
                }
            } else {
                holder.distanceView.visibility = View.GONE
            }

            // The listener is set again on each bind, so a recycled row reports the waypoint it
            // currently shows.
            holder.itemView.run {
                setOnClickListener {
                    cb(waypoint)
                }
            }
        }

        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            bindWaypoint(holder, position)
        }
    }

    /**
     * Finds each child view once per row instead of on every bind.
     */
    private class WaypointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail: ImageView = itemView.findViewById(R.id.image_view)
        val timeView: TextView = itemView.findViewById(R.id.time_view)
        val nameView: TextView = itemView.findViewById(R.id.name_view)
        val noteView: TextView = itemView.findViewById(R.id.note_view)
        val extraView: TextView = itemView.findViewById(R.id.extra)
        val distanceView: TextView = itemView.findViewById(R.id.distance_view)
    }
}
