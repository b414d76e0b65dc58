package com.miberen.mapapp.model

import android.graphics.PointF

/**
 * Base for routes.
 *
 */
abstract class RouteBase {

    /**
     * avoidHighways defaults to true, while every other option defaults to false.
     */
    class RouteOptions(
        private var avoidHighways: Boolean = true,
        private var avoidTolls: Boolean = false,
        private var avoidFerries: Boolean = false,
        private var optimize: Boolean = false
    ) {
        /**
         * Whether motorways should not be used.
         */
        val isAvoidHighways: Boolean
            get() = avoidHighways

        /**
         * Whether tolls should be avoided as far as possible.
         */
        val isAvoidTolls: Boolean
            get() = avoidTolls

        /**
         * Whether ferries should be avoided where possible.
         */
        val isAvoidFerries: Boolean
            get() = avoidFerries

        val isOptimize: Boolean
            get() = optimize
    }

    /**
     * Chart series: distances, and (distance, value) pairs. Subclasses may override these lists.
     * Callers get the list itself, so changes to it affect the route.
     */
    open val points: ArrayList<Double> = ArrayList()
    open val steps: ArrayList<PointF> = ArrayList()
    open val waypoints: ArrayList<PointF> = ArrayList()

    /**
     * The setters are protected, so only subclasses update these totals and bounds.
     */
    var totalDistance: Double = 0.0
        protected set

    var minLat: Double = 0.0
        protected set
    var maxLat: Double = 0.0
        protected set
    var minLon: Double = 0.0
        protected set

    var startTime: Long = 0
        protected set
    var endTime: Long = 0
        protected set

    var duration: Long = 0
        protected set

    var pointCount: Int = 0
        protected set
}
