package com.miberen.mapapp.ui

/**
 * Where a label sits beside its anchor point, vertically.
 */
enum class VAlign {
    /** Above the anchor. */
    TOP,

    /** Centred on the anchor. */
    CENTER,

    /** Below the anchor. */
    BOTTOM
}
