package com.miberen.mapapp.ui

import android.graphics.DashPathEffect
import android.graphics.PathEffect

/**
 * Paint settings shared by the map layers.
 */
object PaintStyles {

    /** Dashes and gaps of [length] pixels each. */
    fun dashPathEffect(length: Float): PathEffect = DashPathEffect(floatArrayOf(length, length), 0f)
}
