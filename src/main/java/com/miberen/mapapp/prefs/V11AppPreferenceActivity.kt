package com.miberen.mapapp.prefs

import com.miberen.mapapp.R

/**
 * The app's general settings: the theme, units, coordinate format, the grid, the styles of tracks,
 * routes and location, positioning, cached maps, and the ads consent screen.
 */
class V11AppPreferenceActivity : V11PreferenceActivity(R.xml.prefs_app)
