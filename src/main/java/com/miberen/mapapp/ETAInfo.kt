package com.miberen.mapapp

/**
 * An estimate of the time a distance still takes; shown only while enabled.
 */
class ETAInfo {

    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
