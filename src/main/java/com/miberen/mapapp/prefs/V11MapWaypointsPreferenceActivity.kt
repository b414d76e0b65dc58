package com.miberen.mapapp.prefs

import com.miberen.mapapp.R

/** The settings of the waypoints on the map and in their sheet: labels, icon size, text size. */
class V11MapWaypointsPreferenceActivity : V11PreferenceActivity(R.xml.prefs_map_waypoints)
