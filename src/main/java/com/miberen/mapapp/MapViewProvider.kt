package com.miberen.mapapp

import entity.StoredMeasurement

/**
 * The host of a [Measurement]: gives it the map and hears when the measurement's type changes
 * (e.g. by undo), to show it.
 */
interface MapViewProvider {
    val mapView: MapView

    fun setType(type: StoredMeasurement.Type)
}
