package com.miberen.mapapp.prefs

import com.miberen.mapapp.R

/** The settings of the waypoint sheet: coordinates and bearing. */
class V11MapWaypointsPreferenceActivity : V11PreferenceActivity(R.xml.prefs_map_waypoints)
