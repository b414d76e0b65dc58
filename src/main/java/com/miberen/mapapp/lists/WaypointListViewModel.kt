package com.miberen.mapapp.lists

import android.app.Application
import android.content.ContentValues
import androidx.lifecycle.MutableLiveData
import com.miberen.mapapp.R
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.WaypointLimit
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.model.WayPoint
import data.WayPointManager
import geo.AltitudePoint

/**
 * The waypoints of [WayPointManager] for [WaypointListActivity]: those of the open folder (the top
 * level when none is open) with the folders, loaded in the background.
 */
class WaypointListViewModel(app: Application) : ItemListViewModel<WayPoint>(app) {

    private val items = MutableLiveData<ArrayList<WayPoint>>()
    private val store = WayPointManager.getInstance(app)
    private var filter: String? = null

    override fun getItems() = items

    override fun refresh() = loadItems(filter, ::queryWayPoints)

    /** Drops the cached photo thumbnails and loads the list again. */
    override fun reload() {
        database.evictAll()
        refresh()
    }

    override fun getSelectionSummary(count: Int): String =
        resources.getQuantityString(R.plurals.x_waypoints, count, count)

    /** Shows only the waypoints whose name contains [filter] (all for null or blank). */
    override fun onFilterChanged(filter: String?) {
        this.filter = filter?.takeIf { it.isNotBlank() }
        refresh()
    }

    /** Renames waypoint [id]; a blank name is refused. */
    override fun onItemRenamed(id: Long, newName: String) {
        if (newName.isBlank()) return
        val values = ContentValues()
        values.put("name", newName.trim())
        store.updateWayPointValues(id, values)
        refresh()
    }

    override fun getPointOf(item: MapItem): AltitudePoint = item as WayPoint

    override fun getItemsInFolder(folderId: Long, filterVal: String?): List<MapItem> = queryWayPoints(folderId, filterVal)

    private fun queryWayPoints(folderId: Long, filterVal: String?): ArrayList<WayPoint> {
        val sel = StringBuilder("parentId=?")
        val args = arrayListOf(folderId.toString())
        if (filterVal != null) {
            sel.append(" AND name LIKE ?")
            args.add("%$filterVal%")
        }
        return ArrayList(store.queryWayPoints(sel.toString(), args.toTypedArray(), null, null))
    }

    override fun deleteSelectedItems() {
        val ids = allSelectedIds.distinct()
        clearSelection()
        ids.forEach { store.deleteWayPoint(it) }
        refresh()
    }

    /**
     * Copies the selected waypoints into the open folder while the free version's limit allows
     * (see [WaypointLimit]).
     */
    override fun copySelectedItems(): Boolean {
        val app = getApplication<Application>()
        val folderId = selectedItem?.id ?: -1L
        var complete = true
        for (id in selectedIds) {
            val wp = store.getWayPoint(id) ?: continue
            if (wp.isVisible) continue
            if (WaypointLimit.isReached(app)) {
                complete = false
                break
            }
            wp.name = app.getString(ResourceIdsF.copy_of, wp.name)
            val newId = store.insertWayPoint(wp, true)
            if (newId != -1L && folderId != -1L) {
                val values = ContentValues()
                values.put("parentId", folderId)
                store.updateWayPointValues(newId, values)
            }
        }
        refresh()
        return complete
    }

    /** Selects all items of the list (folders with their waypoints). */
    fun onListAction() {
        val list = items.value ?: return
        val ids = list.map { it.id }.toSet()
        list.forEach { updateSelection(ids, it) }
        // the list is handed out again, so the adapter is rebuilt with the selection
        items.value = list
    }
}
