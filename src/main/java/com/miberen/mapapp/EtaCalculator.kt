package com.miberen.mapapp

/**
 * Estimates the time a distance takes at a speed.
 */
class EtaCalculator {

    /**
     * Fills [info] with the time (ms) the [distance] (m) less the [covered] part (m) takes at
     * [speed] (m/s) and returns it; no time (0) without a speed.
     */
    fun calculate(distance: Float, speed: Float, covered: Float, info: ETAInfo): ETAInfo {
        val remaining = (distance - covered).coerceAtLeast(0f)
        info.setDuration(if (speed > 0f) (remaining / speed * 1000).toLong() else 0L)
        return info
    }
}
