package com.miberen.mapapp.comparator

import app.model.RouteInfo
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.model.TrackInfo
import geo.AltitudePoint

/**
 * Orders map items by name, ignoring case; equal names by id.
 */
class NameComparator : Comparator<MapItem> {
    override fun compare(lhs: MapItem, rhs: MapItem): Int {
        val byName = String.CASE_INSENSITIVE_ORDER.compare(lhs.name, rhs.name)
        return if (byName != 0) byName else lhs.id.compareTo(rhs.id)
    }
}

/**
 * Orders map items by their time, newest first; equal times by id.
 */
class DateComparator : Comparator<MapItem> {
    override fun compare(lhs: MapItem, rhs: MapItem): Int {
        val byTime = timeOf(rhs).compareTo(timeOf(lhs))
        return if (byTime != 0) byTime else lhs.id.compareTo(rhs.id)
    }

    /** The time of a waypoint, route or track; the creation time of other items. */
    private fun timeOf(item: MapItem): Long = when (item) {
        is AltitudePoint -> item.time
        is RouteInfo -> item.time
        is TrackInfo -> item.time
        else -> item.created
    }
}
