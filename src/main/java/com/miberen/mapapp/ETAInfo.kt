package com.miberen.mapapp

/**
 * An estimate of the time a distance still takes; shown only while enabled.
 */
class ETAInfo {

    private var enabled = true

    /** The estimated time (ms). */
    private var duration = 0L

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun getDuration(): Long = duration

    fun setDuration(duration: Long) {
        this.duration = duration
    }
}
