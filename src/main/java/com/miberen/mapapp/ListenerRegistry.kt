package com.miberen.mapapp

/**
 * A store that tells registered [CacheActionListener]s about changes of its items.
 */
interface ListenerRegistry {
    fun addListener(listener: CacheActionListener)

    /** @return true if the listener was registered. */
    fun removeListener(listener: CacheActionListener): Boolean
}

/** The listeners of a store of [type] items, for the stores to register and tell. */
class CacheActionListeners(private val type: CacheActionListener.CacheActionType) : ListenerRegistry {
    private val listeners = ArrayList<CacheActionListener>()

    override fun addListener(listener: CacheActionListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    override fun removeListener(listener: CacheActionListener): Boolean =
        synchronized(listeners) { listeners.remove(listener) }

    /** Tells each listener, on the caller's thread, that the items [ids] were changed or [deleted]. */
    fun notifyListeners(deleted: Boolean, ids: LongArray) {
        val ls = synchronized(listeners) { listeners.toList() }
        for (l in ls) {
            if (deleted) l.onItemsDeleted(type, ids) else l.onItemsChanged(type, ids)
        }
    }
}
