package com.miberen.mapapp

import android.content.Context
import android.location.Location
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.model.Orientation

/**
 * Abstract base class for map layers that display the current location.
 */
abstract class AbstractLocationLayer protected constructor(ctx: Context) : MapLayer() {

    /**
     * Application context.
     */
    protected val appContext: Context = ctx.applicationContext

    /**
     * Flag to turn the tracking on or off.
     */
    var tracking: Boolean = true

    /**
     * Flag whether the layer is active.
     */
    protected var active: Boolean = true

    /**
     * Set in init so every location layer starts at this z-order; subclasses can change it after
     * this constructor runs.
     */
    init {
        // Only the application context is kept, so the layer does not hold on to an Activity.
        zIndex = 201
    }

    /**
     * The location has changed.
     *
     * @param loc The new location.
     * @param orientation The current orientation, null while none is known (as the tracking
     * service passes it on).
     * @param fromGps Flag indicating the source of the location.
     */
    abstract fun onLocationChanged(loc: Location, orientation: Orientation?, fromGps: Boolean)

    /**
     * The update interval has changed.
     *
     * @param interval Update interval.
     */
    abstract fun onIntervalChanged(interval: Int)

    /**
     * The bearing has changed.
     */
    abstract fun onBearingChanged(bearing: Float)

    /** The colour the layer draws in. */
    abstract var color: Int

    /** The width (px) of the layer's lines. */
    abstract var lineWidth: Float

    /** Track recording runs: the fixes from now on extend the drawn track. */
    abstract fun onTrackingStarted()

    /** Track recording paused: fixes are not drawn until it runs again, then as a new segment. */
    abstract fun onTrackingPaused()
}
