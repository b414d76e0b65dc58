package com.miberen.mapapp

import com.miberen.mapapp.model.WayPoint

/**
 * The screen that shows a [TrackSaveDialogFragment]: it saves or discards the recorded track; and
 * starts the guidance to what the pickers (WaypointPickerFragment, RouteListFragment) give it.
 */
interface TrackSaveHost {

    /**
     * Save the recorded track.
     *
     * @param category The track's activity (free text).
     * @param folderId The folder to put it in, or -1.
     */
    fun onSaveTrack(name: String, category: String, desc: String, folderId: Long)

    /** Throw the recorded track away. */
    fun onDiscardTrack()

    /** The waypoint picked in WaypointPickerFragment (mode 0). */
    fun onWaypointPicked(wp: WayPoint)

    /** The route picked in RouteListFragment. */
    fun selectRoute(routeId: Long)
}
