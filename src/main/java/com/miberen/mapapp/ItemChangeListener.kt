package com.miberen.mapapp

/**
 * Hears of changes to the items of a store.
 */
interface ItemChangeListener {

    /** The kinds of items. */
    enum class Type {
        /** Cached maps (bulk downloads). */
        BLK_DOWNLOAD
    }

    /** The items [ids] of [type] were added, changed or removed. */
    fun onItemsChanged(type: Type, ids: LongArray)

    /** The items [ids] of [type] are to be selected in the lists that show them. */
    fun onSelectItems(type: Type, ids: LongArray)
}
