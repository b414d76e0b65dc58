package com.miberen.mapapp.prefs

import com.miberen.mapapp.R

/** The app's general settings: the theme ("app_theme"). */
class V11AppPreferenceActivity : V11PreferenceActivity(R.xml.prefs_app)
