package com.miberen.mapapp

import android.content.Context

/**
 * The size of the photo thumbnails of waypoints.
 */
object ThumbnailSize {

    /** The longer side of a thumbnail in pixels, for the screen density of [ctx]. */
    fun sizeFor(ctx: Context): Int = ctx.resources.getDimensionPixelSize(R.dimen.waypoint_thumbnail_size)
}
