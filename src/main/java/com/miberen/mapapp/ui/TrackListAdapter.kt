/*
 * Binds TrackInfo items into recycled list rows in two forms: tracks marked visible get an action
 * icon and a fixed label, while other tracks get a route thumbnail, time, activity, color,
 * duration, length, point count, cloud marker and, once a location is set, a stored distance.
 * Formatted times and distances are cached in collections that live as long as the adapter. The
 * thumbnail loader pulls a track's points from TrackManager and calls notifyDataSetChanged on
 * success, so getView runs again and can pick up the bitmap.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import app.coords.DistanceFormatter
import app.coords.TimeFormatter
import app.coords.UnitFormatter
import app.routes.TrackManager
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.PluralIds
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.RouteBitmapLoader
import com.miberen.mapapp.StringIds
import com.miberen.mapapp.model.TrackInfo

class TrackListAdapter(
    ctx: Context,
    private val inflater: LayoutInflater,
    tracks: ArrayList<TrackInfo>
) : WayPointArrayAdapter<TrackInfo>(ctx, tracks) {

    private var lastLocation: Location? = null

    /**
     * Keyed by timestamp, so tracks with the same time share one formatted string; entries are
     * never removed.
     */
    private val timeStrings = HashMap<Long, String>()
    private val lengthStrings = LongSparseArray<String>()
    private val unitFormatter = DistanceFormatter()

    /**
     * The first lambda supplies the points of every segment of a track, flattened in order,
     * treating null point lists as empty; it yields null when TrackManager has no track for the id
     * or the track has no segments.
     */
    private val imageLoader = RouteBitmapLoader(ctx, { id ->
        TrackManager.getInstance(ctx).getTrack(id)?.segments?.flatMap { it.points.orEmpty() }
    }) { success, _ ->
        if (success) {
            notifyDataSetChanged()
        }
    }

    /**
     * Set the current location.
     */
    fun setLocation(location: Location?) {
        // Only stored; rows change on the next getView, and its one effect is whether the distance
        // line is shown.
        this.lastLocation = location
    }

    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var time: TextView
        lateinit var activity: TextView
        lateinit var name: TextView
        lateinit var desc: TextView
        lateinit var duration: TextView
        lateinit var length: TextView
        lateinit var points: TextView
        lateinit var distance: TextView
        lateinit var iconCloud: ImageView
    }

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
        var view = _convertView
        val themedContext = context
        val holder: ViewHolder

        // A new row inflates the layout and keeps its child views in a ViewHolder set as the tag;
        // a recycled row reuses that holder and skips the lookups.
        if (view == null) {
            view = inflater.inflate(LayoutIds.trackRowLayout, parent, false)
            holder = ViewHolder().apply {
                icon = view.findViewById(ResourceIds.icon)
                time = view.findViewById(ResourceIds.time)
                activity = view.findViewById(ResourceIds.activity)
                name = view.findViewById(ResourceIds.name)
                desc = view.findViewById(ResourceIds.desc)
                duration = view.findViewById(ResourceIds.duration)
                length = view.findViewById(ResourceIds.length)
                points = view.findViewById(ResourceIds.points)
                distance = view.findViewById(ResourceIds.distance)
                iconCloud = view.findViewById(ResourceIds.iconCloud)
            }
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val trackInfo = getItem(position) as TrackInfo

        holder.name.text = trackInfo.name
        // Rows are recycled, so a listener and clickability left by another row are cleared here.
        holder.icon.setOnClickListener(null)
        holder.icon.isClickable = false

        if (trackInfo.isVisible) {
            holder.icon.setImageDrawable(ContextCompat.getDrawable(themedContext, DrawableIds.actionIcon))
            holder.icon.visibility = View.VISIBLE

            holder.desc.setText(StringIds.visibleLabel)
            holder.desc.visibility = View.VISIBLE
            holder.distance.visibility = View.GONE
            holder.points.visibility = View.GONE
            holder.iconCloud.visibility = View.GONE

            // The action listener is checked at bind time and read again when the icon is tapped.
            if (getActionListener() != null) {
                holder.icon.setOnClickListener { getActionListener()!!.onTrackAction(trackInfo) }
            }

        } else {
            // With no bitmap returned the icon is hidden; the loader's success callback later
            // triggers a rebind of the rows.
            val d = imageLoader.loadBitmap(themedContext, trackInfo.id, holder.icon)
            if (d != null) {
                holder.icon.setImageBitmap(d)
                holder.icon.visibility = View.VISIBLE
            } else {
                holder.icon.visibility = View.GONE
            }
            val time = trackInfo.time

            var timeString = timeStrings[time]
            if (timeString == null) {
                timeString = TimeFormatter.format(time)
                timeStrings[time] = timeString
            }
            holder.time.text = timeString

            holder.activity.text = trackInfo.description

            val trackColor = trackInfo.color
            if (!trackColor.isBlank()) {
                holder.desc.text = trackColor
                holder.desc.visibility = View.VISIBLE
            } else {
                holder.desc.visibility = View.GONE
            }

            // For hidden tracks a fixed label replaces the duration (first to last point).
            if (!trackInfo.isHidden) {
                // A missing or non-Long duration value counts as 0.
                holder.duration.text = UnitFormatter.formatElapsedTimeText(trackInfo.getData("duration") as? Long ?: 0L)
            } else {
                holder.duration.setText(StringIds.hiddenDurationLabel)
            }

            holder.length.text = themedContext.getString(
                StringIds.distanceFormat,
                UnitFormatter.formatDistanceDefault(trackInfo.length, unitFormatter).format(themedContext)
            )

            // Shown only when the point count is at least 2. It is used both as the plural quantity
            // and as the printed number.
            if (!trackInfo.isVisible && trackInfo.pointCount >= 2) {
                // For a count of 5, the plural form for 5 is chosen and 5 is also filled into it.
                holder.points.text = themedContext.resources.getQuantityString(
                    PluralIds.points, trackInfo.pointCount.toInt(), trackInfo.pointCount.toInt()
                )
                holder.points.visibility = View.VISIBLE
            } else {
                holder.points.visibility = View.GONE
            }

            // apply returns the non-null location, so the run branch runs only when no location is
            // set; the location's own values are not read, and the shown distance comes from the
            // track's length data.
            lastLocation?.apply {

                // cached per track id
                var length = lengthStrings.get(trackInfo.id)

                // With no cached string and no length data, length stays null and the row shows an
                // empty but visible distance line; nothing is cached then, so the lookup repeats
                // on the next bind.
                if (length == null) {
                    val distance = trackInfo.getData("length")

                    if (distance != null) {
                        length = "${context.getString(StringIds.lengthPrefix)}: ${
                            UnitFormatter.formatDistanceDefault(
                                (distance as Float).toDouble(),
                                unitFormatter
                            ).format(themedContext)
                        }"

                        lengthStrings.put(trackInfo.id, length)
                    }
                }

                holder.distance.text = length
                holder.distance.visibility = View.VISIBLE
            } ?: run {
                holder.distance.visibility = View.GONE
            }

            // Shown for any modified value other than -1.
            holder.iconCloud.visibility = if (trackInfo.modified != -1L) View.VISIBLE else View.GONE
        }

        // Set on every bind, after both branches, so a recycled row never keeps the visibility of
        // the row it showed before.
        val hideViews = trackInfo.isVisible
        holder.time.visibility = if (hideViews) View.GONE else View.VISIBLE
        holder.activity.visibility = if (hideViews) View.GONE else View.VISIBLE
        holder.duration.visibility = if (hideViews) View.GONE else View.VISIBLE
        holder.length.visibility = if (hideViews) View.GONE else View.VISIBLE

        return view
    }
}
