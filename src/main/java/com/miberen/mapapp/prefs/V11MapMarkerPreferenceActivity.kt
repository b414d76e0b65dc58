package com.miberen.mapapp.prefs

import com.miberen.mapapp.R

/** The settings of the tapped-point sheet: bearing, place name and elevation look-ups. */
class V11MapMarkerPreferenceActivity : V11PreferenceActivity(R.xml.prefs_map_marker)
