package com.miberen.mapapp

import android.location.Location
import android.os.IInterface
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.Orientation
import com.miberen.navigation.NavigationUpdateInfo

/**
 * Told by the [TrackingService] of its state and its fixes (registered through
 * TrackingService.TrackingBinder.registerCallback). The service keeps its callbacks in a
 * RemoteCallbackList, so each is an [IInterface] whose [asBinder] identifies the client.
 */
interface TrackingServiceCallback : IInterface {

    /** The state bits changed from [oldState] to [newState]. */
    fun onStateChanged(newState: Int, oldState: Int)

    /** A fix while following the position; a null [location] brings a compass reading alone. */
    fun onLocationChanged(location: Location?, orientation: Orientation?)

    /** A fix while a mode runs; [newPoint] tells whether it was added to the recorded track. */
    fun onTrackLocationChanged(location: Location?, orientation: Orientation?, newPoint: Boolean)

    /** The recorded track was saved under [trackId]. */
    fun onTrackSaved(trackId: Long)

    /** The route being followed has a new target point. */
    fun onNewRoutePoint(point: AGeoPoint)

    /** Navigation's state at a new fix. */
    fun onNavigationUpdate(info: NavigationUpdateInfo)
}
