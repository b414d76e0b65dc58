package com.miberen.mapapp

/**
 * Told when stored waypoints, tracks or routes change or are deleted. Registered with the stores
 * through [ListenerRegistry.addListener].
 */
interface CacheActionListener {

    enum class CacheActionType { WAYPOINT, TRACK, ROUTE }

    /** Items of [type] with the given [ids] were added or changed. */
    fun onItemsChanged(type: CacheActionType, ids: LongArray)

    /** Items of [type] with the given [ids] were deleted. */
    fun onItemsDeleted(type: CacheActionType, ids: LongArray)
}
