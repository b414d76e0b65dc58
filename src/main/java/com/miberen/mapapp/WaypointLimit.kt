package com.miberen.mapapp

import android.content.Context
import data.WayPointManager

/**
 * The free version's limit of stored waypoints; a purchase of
 * [FeatureManager.FEATURE_UNLIMITED_WAYPOINTS] lifts it.
 */
object WaypointLimit {

    /** The number of waypoints the free version stores. */
    const val FREE_WAYPOINTS = 10L

    /** True when no more waypoints may be stored: the limit is reached and not lifted. */
    fun isReached(ctx: Context): Boolean {
        val app = ctx.applicationContext as android.app.Application
        val unlimited = IntentTargetResolver[ctx].getFeatureManager(app)
            .hasFeature(ctx, FeatureManager.FEATURE_UNLIMITED_WAYPOINTS)
        return !unlimited && WayPointManager.getInstance(ctx).countWayPoints() >= FREE_WAYPOINTS
    }
}
