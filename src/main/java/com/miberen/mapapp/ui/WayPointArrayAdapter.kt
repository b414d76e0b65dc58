package com.miberen.mapapp.ui

import android.content.Context
import android.widget.ArrayAdapter
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.model.TrackInfo
import com.miberen.mapapp.model.WayPoint

/**
 * The base of the ListView adapters of map items ([TrackListAdapter], [WaypointListAdapter]):
 * the items, and the listeners of their rows' action icons.
 */
open class WayPointArrayAdapter<T : MapItem>(ctx: Context, items: List<T>, layoutResId: Int = 0) :
    ArrayAdapter<T>(ctx, layoutResId, android.R.id.text1, items) {

    override fun getItemId(position: Int): Long = getItem(position)?.id ?: -1L

    override fun hasStableIds(): Boolean = true

    /** Told when the action icon of a track row is tapped. */
    interface TrackActionListener {
        fun onTrackAction(track: TrackInfo)
    }

    /** Told when the icon of a waypoint row is tapped. */
    interface WayPointClickListener {
        fun onWayPointClick(wp: WayPoint)
    }

    private var trackActionListener: TrackActionListener? = null
    private var wayPointClickListener: WayPointClickListener? = null

    fun getActionListener(): TrackActionListener? = trackActionListener

    fun setActionListener(listener: TrackActionListener?) {
        trackActionListener = listener
    }

    fun listener(): WayPointClickListener? = wayPointClickListener

    fun setListener(listener: WayPointClickListener?) {
        wayPointClickListener = listener
    }
}
