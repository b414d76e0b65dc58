/*
 * Fills list rows for way points, reusing rows through a ViewHolder kept in each row's tag. A row
 * shows either the current-position marker or a photo thumbnail or index icon, plus time, note,
 * distance from lastLocation, coordinates, elevation and a cloud icon. Formatted times and
 * coordinates are memoized in maps that grow for the adapter's lifetime. On a thumbnail cache miss
 * a coroutine builds the bitmap on the IO dispatcher, stores it in bitmapCache and calls
 * notifyDataSetChanged, so the next getView finds it cached; loadingIds blocks a second load of
 * the same id meanwhile.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.collection.LongSparseArray
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.DrawableIds
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.MapIconDrawer
import com.miberen.mapapp.ResourceIds
import com.miberen.mapapp.ThumbnailSize
import com.miberen.mapapp.model.WayPoint
import app.coords.BitmapCache
import app.coords.DistanceFormatter
import app.coords.LogUtil
import app.coords.PlainTileDownloadTask
import app.coords.TimeFormatter
import app.coords.UnitFormatter
import data.WayPointManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.CommonStrings
import java.io.File
import java.util.HashMap
import java.util.HashSet

class WaypointListAdapter(
    private val context: Context,
    private val inflater: LayoutInflater,
    private val layoutResId: Int,
    wayPoints: ArrayList<WayPoint>
) : WayPointArrayAdapter<WayPoint>(context, wayPoints) {

    /**
     * Keyed by the timestamp, not the way point, so way points with equal times share one
     * formatted string.
     */
    private val timeCache = HashMap<Long, String>()
    /**
     * Keyed by way point id; filled on first display and never cleared by this adapter.
     */
    private val coordCache = LongSparseArray<String>()
    private val coordFormatter = CoordFormatter.fromDefaultPrefs(context)
    private val iconDrawer = MapIconDrawer(context)
    private val bitmapCache: BitmapCache = BitmapCache(context)
    private val distanceUnits: DistanceFormatter = DistanceFormatter()
    private val scope = CoroutineScope(Dispatchers.Main)
    private val photoRepo: WayPointManager = WayPointManager.getInstance(context)
    /**
     * Holds ids whose thumbnail load is in flight, from just before launch until after the bitmap
     * is cached.
     */
    private val loadingIds = HashSet<Long>()

    constructor(ctx: Context, inflater: LayoutInflater, wayPoints: ArrayList<WayPoint>)
            : this(ctx, inflater, LayoutIds.wayPointListItem, wayPoints)

    /**
     * Reference point for the distance column; while null, every row hides its distance.
     */
    var lastLocation: Location? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View
        val holder: ViewHolder
        // Only a row without a recycled view is inflated and has its views looked up.
        if (null == convertView) {
            rowView = inflater.inflate(layoutResId, parent, false)
            holder = ViewHolder()
            holder.icon = rowView.findViewById(ResourceIds.icon)
            holder.name = rowView.findViewById(ResourceIds.name)
            holder.desc = rowView.findViewById(ResourceIds.desc)
            holder.time = rowView.findViewById(ResourceIds.time)
            holder.dist = rowView.findViewById(ResourceIds.dist)
            holder.coord = rowView.findViewById(ResourceIds.coord)
            holder.elev = rowView.findViewById(ResourceIds.elev)
            holder.iconCloud = rowView.findViewById(ResourceIds.iconCloud)

            // The holder rides in the tag, so a recycled row skips the findViewById calls.
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as ViewHolder
        }

        val wp = getItem(position)!!
        val loc = wp.location
        holder.name.text = wp.name
        // A visible way point is drawn as the current position: no time, distance, coordinates or
        // elevation are shown for it.
        val isCurrentPosition = wp.isVisible
        if (isCurrentPosition) {
            holder.icon.setImageResource(DrawableIds.currentPosition)
            if (listener() != null) {
                // The listener is read again at click time, so a listener swapped later is the one
                // called.
                holder.icon.setOnClickListener { listener()?.onWayPointClick(wp) }
            }
        } else {
            // The index icon is used when there is no photo, the file is missing, the thumbnail is
            // not yet cached or is loading. If getIcon returns null, the recycled row keeps its
            // previous image.
            if (!bindThumbnail(wp, holder.icon)) {
                val icon = iconDrawer.getIcon(wp.index)
                if (icon != null) {
                    holder.icon.setImageResource(icon.iconResId)
                }
            }
            // A recycled row may still carry the click listener of an earlier current-position
            // row, so it is cleared here.
            holder.icon.setOnClickListener(null)
            holder.icon.isClickable = false
        }

        if (!isCurrentPosition) {
            val time = loc.time
            // On a miss the time is formatted once and stored via also, so later rows with the
            // same time skip formatting.
            val timeString = timeCache[time] ?: TimeFormatter.format(time).also {
                timeCache[time] = it
            }
            holder.time.text = timeString
            holder.time.visibility = View.VISIBLE
        } else {
            holder.time.visibility = View.GONE
        }

        val desc = wp.note
        if (desc != null && !desc.isBlank()) {
            holder.desc.text = desc
            holder.desc.visibility = View.VISIBLE
        } else {
            holder.desc.visibility = View.GONE
        }

        val ctx = context.applicationContext

        // distanceTo gives meters as a Float; it is widened to Double for the unit formatter.
        if (!isCurrentPosition && lastLocation != null) {
            // The text is the distance from lastLocation to the waypoint.
            holder.dist.text = UnitFormatter.formatDistanceDefault(
                lastLocation!!.distanceTo(loc).toDouble(), distanceUnits
            ).format(ctx)
            holder.dist.visibility = View.VISIBLE
        } else
            holder.dist.visibility = View.GONE


        if (!isCurrentPosition) {
            var displayCoordString = coordCache.get(wp.id)
            if (null == displayCoordString) {
                displayCoordString = coordFormatter.formatPoint(loc)
                coordCache.put(wp.id, displayCoordString)
            }
            holder.coord.text = displayCoordString
            holder.coord.visibility = View.VISIBLE
        } else holder.coord.visibility = View.GONE

        if (!isCurrentPosition && wp.hasAltitude) {
            val elevValue = UnitFormatter.formatElevation(wp.altitude.toDouble(), distanceUnits)
            holder.elev.text =
                context.getString(CommonStrings.elevation) + ": " + elevValue.format(ctx)
            holder.elev.visibility = View.VISIBLE
        } else
            holder.elev.visibility = View.GONE

        // A cloudId of -1 hides the cloud icon; any other value shows it.
        holder.iconCloud.visibility = if (wp.cloudId == -1L) {
            View.GONE
        } else {
            View.VISIBLE
        }

        return rowView
    }

    /**
     * Check if the given way point has a photo.
     *
     * @return `true` if the given way point has a photo, `false` if not or the image is currently loading.
     */
    private fun bindThumbnail(wayPoint: WayPoint, imgView: ImageView): Boolean {
        // Returning false during a load makes getView show the index icon until the reload after
        // caching.
        if (loadingIds.contains(wayPoint.id)) {
            return false
        }

        var res = false

        // Only the first photo of the way point is used as its thumbnail.
        val photos = photoRepo.getPhotos(wayPoint.id)
        if (photos.isNotEmpty()) {
            val photo = photos.first()
            val file = File(photo.path)
            LogUtil.log("${wayPoint.name} : containsPhoto $file")
            if (file.exists()) {
                (bitmapCache.get(wayPoint.id.toString()) ?: run {
                    imgView.tag = wayPoint.id
                    loadThumbnail(context, wayPoint.id, file, bitmapCache)
                    null
                })?.let {
                    res = true
                    imgView.setImageBitmap(it)
                }
            }
        }

        return res
    }

    private fun loadThumbnail(context: Context, id: Long, file: File, cache: BitmapCache) {
        // The id is marked before the coroutine starts, so a bind that comes before the coroutine
        // runs starts no second load.
        synchronized(loadingIds) {
            loadingIds.add(id)
        }

        // The scope runs on the main dispatcher, so the cache update and notifyDataSetChanged
        // happen on the main thread.
        scope.launch {
            val bm = withContext(Dispatchers.IO) {
                PlainTileDownloadTask.createThumbnail(
                    context,
                    file,
                    "thumb_wp_",
                    ThumbnailSize.sizeFor(context),
                )
            }
            if (bm != null) {
                cache.put(id.toString(), bm)
                // Redraws visible rows; their bindThumbnail now finds the bitmap in the cache.
                notifyDataSetChanged()
            }
            // The id is removed even when no bitmap was made, so a later bind tries the load
            // again.
            synchronized(loadingIds) {
                loadingIds.remove(id)
            }
        }
    }

    private class ViewHolder {
        lateinit var icon: ImageView
        lateinit var name: TextView
        lateinit var dist: TextView
        lateinit var time: TextView
        lateinit var coord: TextView
        lateinit var desc: TextView
        lateinit var elev: TextView
        lateinit var iconCloud: ImageView
    }
}
