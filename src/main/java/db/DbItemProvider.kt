package db

import com.miberen.mapapp.model.MapItem

/**
 * A store whose items can be listed.
 */
interface DbItemProvider {
    fun getItems(): List<MapItem>
}
