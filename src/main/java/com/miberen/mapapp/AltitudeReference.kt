package com.miberen.mapapp

/**
 * The surface an altitude is measured from: the WGS84 ellipsoid or mean sea level.
 */
enum class AltitudeReference { WGS84, MSL }
