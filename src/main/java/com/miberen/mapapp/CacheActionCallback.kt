package com.miberen.mapapp

/**
 * A screen that takes the items picked in a picker dialog (e.g. WaypointPickerFragment, mode 1).
 */
interface CacheActionCallback {

    /** [ids] of the [type] were picked for the request [reqCode]. */
    fun onItemSelected(type: CacheActionListener.CacheActionType, reqCode: Int, vararg ids: Long)
}
