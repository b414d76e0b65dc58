package com.miberen.mapapp.model

import data.SelectableItem
import db.DbItemProvider

/**
 * Base class for map items, e.g. WayPoint or TrackInfo.
 *
 * @param name The name (`null` is stored as an empty string)
 * @param isVisible Marks the special rows of the lists: folders (and the current position).
 */
open class MapItem(override var id: Long, name: String?, var isVisible: Boolean) : SelectableItem {

    /**
     * The name is trimmed and null becomes "". For example, " Home " becomes "Home".
     */
    var name: String = name?.trim()?.toString() ?: ""
    var created: Long = -1
    var modified: Long = -1
    var readOnly: Boolean = false

    /** Additional data [MapItem] subclasses may hold internally */
    protected var dataMap: MutableMap<String, Any?>? = null

    fun getData(key: String): Any? {
        return dataMap?.get(key)
    }

    fun hasData(key: String): Boolean {
        // Can be true while getData returns null, because a map read from a parcel may hold null
        // values.
        return dataMap?.containsKey(key) == true
    }

    fun putData(key: String, data: Any) {
        // The map is created on the first put. An existing key is overwritten.
        dataMap = dataMap ?: HashMap()
        dataMap!![key] = data
    }

    override fun toString(): String {
        return name
    }

    companion object {
        /**
         * Builds a list of [MapItem]s from the given provider.
         *
         * @param dbItemProvider Provider of the items.
         * @param rootFolderLabel The label for the root folder.
         */
        fun buildItemList(
            dbItemProvider: DbItemProvider,
            rootFolderLabel: String = "-"
        ): ArrayList<MapItem> {
            val result = arrayListOf<MapItem>()
            val list = dbItemProvider.getItems()
            // The root entry (id -1, rootFolderLabel) is added only when the provider has items.
            // An empty provider yields an empty list.
            if (!list.isEmpty()) {
                result.add(
                    MapItem(
                        -1L,
                        rootFolderLabel,
                        true
                    )
                )
                result.addAll(list)
            }
            return result
        }

        fun getIds(list: List<MapItem>?): LongArray? {
            // Null or empty input gives null, not an empty array.
            if (list.isNullOrEmpty()) {
                return null
            }

            val size = list.size
            val ls = LongArray(size)
            for (idx in 0 until size) {
                ls[idx] = list[idx].id
            }

            return ls
        }
    }
}
