package com.miberen.mapapp.lists

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.ConfirmDialogFragment
import app.dialog.ExportDialog
import app.dialog.MultiEditDialogFragment
import app.coords.DialogHelper
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingConnection

/**
 * The base of the lists of stored items (routes, waypoints, tracks): the list under a toolbar, folders
 * (Back closes the open one), the sort menu, the actions of [ListActionModeCallback] on the
 * selected items (delete, copy, rename, details, filter by folder, show on or hide from the map,
 * export),
 * and the connection to the tracking service while the list is shown.
 */
abstract class RouteListBaseActivity : AppCompatActivity(), ConfirmDialogFragment.ConfirmDialogListener,
    MultiEditDialogFragment.Callback {

    /** The layout: a Toolbar "toolbar", a RecyclerView "recycler_view" and a TextView "tv_empty". */
    open val contentLayoutId: Int = R.layout.activity_item_list

    /** The items shown and their selection. */
    abstract val listViewModel: ItemListViewModel<*>

    lateinit var recyclerView: RecyclerView
        private set

    /** The action mode of the selection, while items are selected. */
    var actionMode: ActionMode? = null

    /** The connection to the tracking service, between onStart and onStop. */
    var trackingConnection: TrackingConnection? = null
        private set

    private lateinit var emptyView: TextView
    private var sortMenu: Menu? = null
    private var listTitle: CharSequence? = null

    /** The folder of the list last shown (-1: the top level). */
    private var shownFolderId = -1L

    /** The kind of items: [LIST_MODE_WAYPOINTS], [LIST_MODE_TRACKS] or [LIST_MODE_ROUTES] (the export types). */
    open fun getListMode(): Int = LIST_MODE_WAYPOINTS

    /** Shows the selected items on the map. */
    abstract fun viewOnMap()

    /** Shows the items of folder [id]. */
    abstract fun openFolder(id: Long)

    /** Opens the editor of waypoint [wpID]; lists of other items have none. */
    open fun openEditWaypoint(wpID: Long) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(contentLayoutId)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        listTitle = title
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        emptyView = findViewById(R.id.tv_empty)

        val closeFolder = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                listViewModel.selectedItem = null
            }
        }
        onBackPressedDispatcher.addCallback(this, closeFolder)
        listViewModel.itemSelected.observe(this) { closeFolder.isEnabled = it }
        // the sort entry of the device location names the place
        listViewModel.locationText.observe(this) { invalidateOptionsMenu() }
    }

    override fun onStart() {
        super.onStart()
        trackingConnection = TrackingConnection(this)
    }

    override fun onStop() {
        trackingConnection?.unbind()
        trackingConnection = null
        super.onStop()
    }

    /** The saved sort order under [key] in this activity's preferences, null if none is saved. */
    fun readSortOrder(key: String): ItemListViewModel.SortOrder? =
        ItemListViewModel.SortOrder.values().getOrNull(getPreferences(MODE_PRIVATE).getInt(key, -1))

    /** The sort submenu (created with the options menu), for the subclasses' own orders. */
    fun getSortMenu(): Menu = sortMenu!!

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val sm = menu.addSubMenu(0, MENU_SORT, 10, R.string.sort_by)
        sm.add(0, MENU_SORT_DATE, 0, R.string.sort_by_date)
        sm.add(0, MENU_SORT_NAME, 0, R.string.sort_by_name)
        sm.add(0, MENU_SORT_MAP_CENTER, 0, R.string.sort_by_distance_map_center)
        val place = listViewModel.locationText.value
        sm.add(0, MENU_SORT_DEVICE_LOCATION, 0,
            if (place != null) getString(R.string.sort_by_distance_from_x, place) else getString(R.string.sort_by_distance_device))
        sortMenu = sm
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val order = when (item.itemId) {
            MENU_SORT_DATE -> ItemListViewModel.SortOrder.Date
            MENU_SORT_NAME -> ItemListViewModel.SortOrder.Name
            MENU_SORT_MAP_CENTER -> ItemListViewModel.SortOrder.DistanceMapCenter
            MENU_SORT_DEVICE_LOCATION -> ItemListViewModel.SortOrder.DistanceDeviceLocation
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        listViewModel.sortOrder = order
        return true
    }

    /**
     * Called before a new list is set: keeps the scroll position of the list when the folder
     * changes, and titles the screen with the open folder.
     */
    fun prepareListUpdate() {
        if ((listViewModel.selectedItem?.id ?: -1L) != shownFolderId) {
            val first = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            if (first >= 0) listViewModel.putPosition(first)
        }
        supportActionBar?.title = listViewModel.selectedItem?.name ?: listTitle
    }

    /**
     * Called after a new list is set: back in a folder shown before, scrolls to where it was left;
     * tells when the list is empty.
     */
    fun finishListUpdate() {
        val folderId = listViewModel.selectedItem?.id ?: -1L
        if (folderId != shownFolderId) {
            shownFolderId = folderId
            val pos = listViewModel.selectedPosition
            if (pos >= 0) recyclerView.scrollToPosition(pos)
        }
        emptyView.visibility = if ((recyclerView.adapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE
    }

    fun deleteSelectedItems() {
        listViewModel.deleteSelectedItems()
        actionMode?.finish()
    }

    /** Shows the details of item [itemId] for editing: a route's dialog, a waypoint's editor. */
    fun viewItemDetails(itemId: Long) {
        if (getListMode() == LIST_MODE_ROUTES) showRouteDialog(itemId) else openEditWaypoint(itemId)
    }

    /** Shows only the items of folder [folderId]. */
    fun filterItemsByFolder(folderId: Long) {
        actionMode?.finish()
        openFolder(folderId)
    }

    /** Asks for a new name of the one selected item, whose name is [name] (null: none or several selected). */
    fun renameSelectedItem(name: String?) {
        name ?: return
        val vm = listViewModel
        val id = if (vm.folderIds.isEmpty()) vm.selectedIds.singleOrNull() else vm.folderIds.singleOrNull()
        id?.let { showRouteDialog(it) }
    }

    /** Asks for the name of item [itemId]; the answer comes to [onMultiValueAction] with action 4. */
    open fun showRouteDialog(itemId: Long) {
        val item = listViewModel.findItemById(itemId) ?: return
        val dlg = MultiEditDialogFragment()
        val args = Bundle()
        args.putInt("action", 4)
        args.putString("title", getString(R.string.rename))
        args.putStringArray("text.hints", arrayOf(getString(R.string.name)))
        args.putStringArray("text.sugs", arrayOf(item.name))
        args.putLong("ret.itemId", itemId)
        dlg.arguments = args
        DialogHelper.replaceTopDialog(this, dlg)
    }

    /** The name dialog's answer: renames the item. */
    override fun onMultiValueAction(actionCode: Int, values: Array<String>, extra: Bundle) {
        if (actionCode == 4 && extra.containsKey("ret.itemId")) {
            listViewModel.onItemRenamed(extra.getLong("ret.itemId"), values[0])
            actionMode?.finish()
        }
    }

    /**
     * Shows the selected items on the map ([viewOnMap]), or asks the map to hide them: a VIEW
     * intent with "com.miberen.view.what" = "com.miberen.hide.route" ("routeIds") or
     * "com.miberen.hide.wpoints_ids" ("wps_ids").
     */
    fun showAllItemsOnMap(show: Boolean) {
        if (show) {
            viewOnMap()
            return
        }
        val ids = listViewModel.selectedIds.toLongArray()
        if (ids.isEmpty()) return
        val routes = getListMode() == LIST_MODE_ROUTES
        startMapView(if (routes) "com.miberen.hide.route" else "com.miberen.hide.wpoints_ids", if (routes) "routeIds" else "wps_ids", ids)
    }

    /** Starts the map with a VIEW intent: "com.miberen.view.what" = [what], the items [ids] under [idsKey]. */
    protected fun startMapView(what: String, idsKey: String, ids: LongArray) {
        val intent = Intent(this, IntentTargetResolver[this].getMapActivityClass())
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", what)
        intent.putExtra(idsKey, ids)
        startActivity(intent)
    }

    /** Offers the selected items (not folders) to the export dialog. */
    fun exportSelectedItems() {
        val ids = listViewModel.selectedIds.filter { listViewModel.findItemById(it)?.isVisible != true }
        if (ids.isNotEmpty()) ExportDialog.show(this, getListMode(), ids.toLongArray())
    }

    /** The copy dialog's answer (action 2): copies the selected items. */
    override fun onDialogResult(actionCode: Int, returnData: Intent?) {
        if (actionCode == 2) {
            if (!listViewModel.copySelectedItems()) CacheDirProvider.showLimitReachedDialog(this)
            actionMode?.finish()
        }
    }

    companion object {
        /** The list modes, the item types of the export dialog. */
        const val LIST_MODE_WAYPOINTS = 0
        const val LIST_MODE_TRACKS = 2
        const val LIST_MODE_ROUTES = 3

        private const val MENU_SORT = 129
        private const val MENU_SORT_DATE = 130
        private const val MENU_SORT_NAME = 131
        private const val MENU_SORT_MAP_CENTER = 132

        /** Shown only while a device location is known (the subclasses hide it otherwise). */
        private const val MENU_SORT_DEVICE_LOCATION = 133
    }
}
