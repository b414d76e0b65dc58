package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.miberen.mapapp.model.WayPoint

/**
 * Tracking actions started from the screens.
 */
object RouteActions {

    /** The names of the tracking service's state bits. */
    private val STATE_NAMES = linkedMapOf(
        2 to "TRACK_RECORD_INITIALIZING", 4 to "LOCATE_ME_INITIALIZING", 16 to "GOTO_INITIALIZING",
        32 to "ROUTING_INITIALIZING", 64 to "NAVIGATION_INITIALIZING", 128 to "TRACK_RECORD_RUNNING",
        256 to "TRACK_RECORD_PAUSED", 512 to "GOTO_RUNNING", 1024 to "ROUTING_RUNNING",
        2048 to "NAVIGATION_RUNNING", 4096 to "LOCATE_ME_RUNNING"
    )

    /**
     * The tracking service's [state] as the names of its set bits for the log, e.g. 640 gives
     * "TRACK_RECORD_RUNNING|GOTO_RUNNING" and 0 "IDLE".
     */
    @Suppress("UNUSED_PARAMETER")
    fun stateToString(ctx: Context, state: Int): String =
        STATE_NAMES.filterKeys { state and it != 0 }.values.joinToString("|").ifEmpty { "IDLE" }

    /**
     * Starts the tracking service's goto to [wp]; the service is started, so the guidance
     * outlives the screen. False when the service refuses it (e.g. while routing).
     */
    fun startRouteToWaypoint(act: Activity, binder: TrackingService.TrackingBinder, wp: WayPoint): Boolean {
        ContextCompat.startForegroundService(act, Intent(act, TrackingService::class.java))
        return binder.addWayPoint(wp.latitude, wp.longitude, wp.name, wp.id)
    }

    /**
     * Whether route [routeId] may be shown on the map: not while the tracking service follows
     * another route (which the map shows then); [act] is told why not.
     */
    fun canShowRoute(act: Activity, binder: TrackingService.TrackingBinder, routeId: Long): Boolean {
        // the routing bits (ROUTING_INITIALIZING, ROUTING_RUNNING); while they are set, the
        // service's followedRouteId holds the id of the followed route
        val following = binder.getStateValue() and (32 or 1024) != 0
        if (following && binder.getFollowedRouteId() != routeId) {
            Toast.makeText(act, R.string.other_route_followed, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /** Starts following the stored route [routeId] point by point, as [startRouteToWaypoint] does. */
    fun followRoute(act: Activity, binder: TrackingService.TrackingBinder, routeId: Long): Boolean {
        ContextCompat.startForegroundService(act, Intent(act, TrackingService::class.java))
        return binder.startRoute(routeId)
    }
}
