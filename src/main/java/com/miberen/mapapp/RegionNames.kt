package com.miberen.mapapp

import java.util.Locale

/**
 * Names of regions given by their ISO country code (e.g. "CH").
 */
object RegionNames {

    /** The name of [region] in the device language; the code itself when it names no country, "" for none. */
    fun getDisplayName(region: String?): String {
        if (region.isNullOrBlank()) return ""
        return Locale("", region).displayCountry.ifBlank { region }
    }
}
