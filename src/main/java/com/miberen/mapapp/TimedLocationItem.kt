/*
 * A named map item carrying a timestamp, an optional description and a settable location.
 */
package com.miberen.mapapp

import android.location.Location
import com.miberen.mapapp.model.MapItem

class TimedLocationItem(id: Long, name: String, val time: Long, val description: String?, visibility: Boolean) :
    MapItem(id, name, visibility) {

    var location: Location? = null

}
