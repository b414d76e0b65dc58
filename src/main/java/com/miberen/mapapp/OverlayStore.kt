package com.miberen.mapapp

import com.miberen.mapapp.layers.GDFeaturesOverlay
import com.miberen.mapapp.layers.WaypointLabelOverlay

/**
 * Overlays kept outside an OverlayManager, so they outlive it (e.g. across a recreated screen).
 */
class OverlayStore {
    var featuresOverlay: GDFeaturesOverlay? = null
    var waypointsOverlay: WaypointLabelOverlay? = null
}
