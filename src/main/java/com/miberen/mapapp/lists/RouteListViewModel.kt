package com.miberen.mapapp.lists

import android.app.Application
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import app.model.RouteInfo
import app.routes.RouteRepository
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.R
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.MapItem
import geo.AltitudePoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The routes of [RouteRepository] for [RouteListActivity]: those of the open folder (the top level
 * when none is open), folders first, loaded in the background.
 */
class RouteListViewModel(app: Application) : ItemListViewModel<RouteInfo>(app) {

    private val items = MutableLiveData<ArrayList<RouteInfo>>()
    private val repo = RouteRepository.getInstance(app)
    private var filter: String? = null

    override fun getItems() = items

    override fun refresh() = loadItems(filter, ::queryRoutes)

    override fun reload() = refresh()

    override fun getSelectionSummary(count: Int): String =
        resources.getQuantityString(R.plurals.x_routes, count, count)

    /** Shows only the routes whose name contains [filter] (all for null or blank). */
    override fun onFilterChanged(filter: String?) {
        this.filter = filter?.takeIf { it.isNotBlank() }
        refresh()
    }

    /** Renames route [id]; a blank name is refused. */
    override fun onItemRenamed(id: Long, newName: String) {
        val route = repo.getRouteInfo(id) ?: return
        updateRoute(id, newName, route.description ?: "")
    }

    /** The route's first point (0,0 for a route without points). */
    override fun getPointOf(item: MapItem): AltitudePoint = repo.getFirstPoint(item.id) ?: AGeoPoint()

    override fun getItemsInFolder(folderId: Long, filterVal: String?): List<MapItem> = queryRoutes(folderId, filterVal)

    private fun queryRoutes(folderId: Long, filterVal: String?): ArrayList<RouteInfo> {
        val sel = StringBuilder("parentId=?")
        val args = arrayListOf(folderId.toString())
        if (filterVal != null) {
            sel.append(" AND name LIKE ?")
            args.add("%$filterVal%")
        }
        return repo.queryRoutes(sel.toString(), args.toTypedArray(), null, null)
    }

    override fun deleteSelectedItems() {
        val ids = allSelectedIds.distinct().toLongArray()
        clearSelection()
        repo.deleteRoutes(ids)
        refresh()
    }

    override fun copySelectedItems(): Boolean {
        selectedIds.filter { findItemById(it)?.isVisible != true }.forEach { repo.duplicateRoute(it, false) }
        refresh()
        return true
    }

    /** Routes by length, shortest first; the other orders as [ItemListViewModel] sorts them. */
    override fun sortItems(items: ArrayList<RouteInfo>, sortOrder: SortOrder) {
        if (sortOrder == SortOrder.RouteLength) items.sortBy { it.distance } else super.sortItems(items, sortOrder)
    }

    /**
     * Copies route [routeId]; with [openInEditMode] the copy is then opened in the route editor of
     * the map.
     */
    fun routeChecked(routeId: Long, openInEditMode: Boolean) {
        val newId = repo.duplicateRoute(routeId, false)
        refresh()
        if (openInEditMode && newId != -1L) {
            val ctx = getApplication<Application>()
            val intent = Intent(ctx, IntentTargetResolver[ctx].getMapActivityClass())
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.putExtra("com.miberen.view.what", "com.miberen.edit.route")
            intent.putExtra("routeIds", longArrayOf(newId))
            ctx.startActivity(intent)
        }
    }

    /** Stores the name and description of route [routeId]; a blank name is refused. */
    fun updateRoute(routeId: Long, name: String, description: String) {
        if (name.isBlank()) return
        val route = repo.getRouteInfo(routeId) ?: return
        route.name = name.trim()
        route.description = description
        repo.updateNameAndDesc(route)
        refresh()
    }

    /** Loads the first selected route and hands it (null when there is none) to [callback] on the main thread. */
    fun onPrepareCopyRoute(callback: (RouteInfo?) -> Unit) {
        val id = selectedIds.firstOrNull()
        scope.launch {
            val route = id?.let { repo.getRouteInfo(it) }
            withContext(Dispatchers.Main) { callback(route) }
        }
    }
}
