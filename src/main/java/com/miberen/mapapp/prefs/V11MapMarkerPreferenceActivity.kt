package com.miberen.mapapp.prefs

import com.miberen.mapapp.R

/**
 * The settings of the tapped-point sheet and marker: bearing, place name and elevation look-ups,
 * placing the marker with a single tap.
 */
class V11MapMarkerPreferenceActivity : V11PreferenceActivity(R.xml.prefs_map_marker)
