package com.miberen.navigation

import com.miberen.mapapp.model.RouteInstruction

/**
 * Navigation's state at one fix. Instances come from a small pool ([obtain]); whoever consumed
 * one last gives it back with [recycle]. Its values stay readable until it is obtained again.
 */
class NavigationUpdateInfo private constructor() {

    private var remainingDistance = 0.0
    private var distanceToNextInstruction = 0.0
    private var nextInstruction: RouteInstruction? = null
    private var destinationReached = false
    private var offRoute = false
    private var voiceInstruction: String? = null

    /** The distance (m) along the route to its end. */
    fun getRemainingDistance(): Double = remainingDistance

    /** The distance (m) along the route to the point of [getNextInstruction]. */
    fun getDistanceToNextInstruction(): Double = distanceToNextInstruction

    /** The instruction to follow next; null after the last one. */
    fun getNextInstruction(): RouteInstruction? = nextInstruction

    fun isDestinationReached(): Boolean = destinationReached

    /** Whether the fix is too far from the route to be placed on it. */
    fun isOffRoute(): Boolean = offRoute

    /** The text to announce at this fix, once per instruction; null when there is none. */
    fun getVoiceInstruction(): String? = voiceInstruction

    /** Gives this instance back to the pool. */
    fun recycle() {
        synchronized(pool) {
            if (pool.size < MAX_POOL_SIZE && pool.none { it === this }) pool.add(this)
        }
    }

    companion object {
        private const val MAX_POOL_SIZE = 4

        private val pool = ArrayList<NavigationUpdateInfo>()

        /** An instance with the given values, from the pool where it has one. */
        fun obtain(
            remainingDistance: Double,
            distanceToNextInstruction: Double,
            nextInstruction: RouteInstruction?,
            destinationReached: Boolean,
            offRoute: Boolean,
            voiceInstruction: String?
        ): NavigationUpdateInfo {
            val info = synchronized(pool) { pool.removeLastOrNull() } ?: NavigationUpdateInfo()
            info.remainingDistance = remainingDistance
            info.distanceToNextInstruction = distanceToNextInstruction
            info.nextInstruction = nextInstruction
            info.destinationReached = destinationReached
            info.offRoute = offRoute
            info.voiceInstruction = voiceInstruction
            return info
        }
    }
}
