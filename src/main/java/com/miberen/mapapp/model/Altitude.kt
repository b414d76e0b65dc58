package com.miberen.mapapp.model

import com.miberen.mapapp.AltitudeReference

/**
 * An altitude in metres above the given [reference].
 */
class Altitude(val value: Double, val reference: AltitudeReference)
