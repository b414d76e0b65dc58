package com.miberen.mapapp.ui

/**
 * Where a label sits beside its anchor point, horizontally.
 */
enum class HAlign {
    /** Centred on the anchor. */
    CENTER,

    /** To the right of the anchor. */
    RIGHT
}
