package com.miberen.mapapp

/**
 * A store that tells registered [CacheActionListener]s about changes of its items.
 */
interface ListenerRegistry {
    fun addListener(listener: CacheActionListener)

    /** @return true if the listener was registered. */
    fun removeListener(listener: CacheActionListener): Boolean
}
