/*
 * Holds the state shared by the item list screens: the list of items that a subclass supplies, the
 * opened item, the sort order and the selection made in action mode. Subclasses call loadItems,
 * which runs their query in a background coroutine, adds distances from the device location and
 * the map center, sorts, and publishes the list on the main thread. Every assignment to
 * selectedItem calls refresh. putPosition and selectedPosition keep one list position for each
 * opened item, so a position can be restored on return. The map center and the coordinate
 * formatter are read from the default preferences once, at construction.
 */
package com.miberen.mapapp.lists

import android.app.Application
import android.content.res.Resources
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.coords.GeoCalculator
import app.coords.BitmapCache
import app.coords.LastKnownLocationSource
import app.coords.LogUtil
import app.coords.NetworkChecker
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.comparator.DateComparator
import com.miberen.mapapp.DistanceComparator
import com.miberen.mapapp.comparator.NameComparator
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.MapItem
import geo.AltitudePoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import search.AddressSearch

abstract class ItemListViewModel<T : MapItem>(app: Application) : AndroidViewModel(app) {

    abstract fun getItems(): MutableLiveData<ArrayList<T>>

    val itemSelected = MutableLiveData(false)

    /**
     * Changing the order sorts the loaded list in place and assigns it back, so observers are
     * notified even though the list object is the same. With no list loaded, only the field
     * changes. It writes LiveData directly, so it must be set on the main thread.
     */
    var sortOrder = SortOrder.Date
        set(value) {
            field = value
            getItems().value?.let { items ->
                sortItems(items, value)
                getItems().value = items
            }
        }

    /**
     * The setter first records the id of the item being replaced (-1 for none), so putPosition can
     * key a position to the item being left. It then updates itemSelected and calls the subclass's
     * refresh.
     */
    var selectedItem: MapItem? = null
        set(value) {
            this.previousItemId = field?.id ?: -1L
            field = value
            itemSelected.value = value != null
            this.refresh()
        }
    private var previousItemId = -1L

    protected val scope = CoroutineScope(Dispatchers.Default)

    private val mapCenter: AGeoPoint

    val database: BitmapCache by lazy { BitmapCache(app.applicationContext) }
    private val formatter: CoordinateFormatter
    protected val resources: Resources
    private val distanceCalculator = GeoCalculator()

    /**
     * Holds list positions keyed by opened item id, with -1 for the top level. Example: at the top
     * level, selecting folder 7 sets previousItemId to -1, putPosition(12) stores 12 under -1, and
     * setting selectedItem back to null makes selectedPosition return 12.
     */
    private var positionsById = HashMap<Long, Int>()
    val selectedPosition: Int
        get() {
            return positionsById[selectedItem?.id ?: -1L] ?: -1
        }

    var checkedIds: Set<Long>? = null


    /**
     * A checked item whose isVisible is true goes here, and the ids that getItemsInFolder returns
     * for it go into selectedIds.
     */
    val folderIds = HashSet<Long>()
    val selectedIds = HashSet<Long>()
    val selectionTitle = MutableLiveData<String?>(null)

    val address = MutableLiveData("")
    val locationText = MutableLiveData<String?>(null)
    /**
     * This is read once at construction. When it is null, no "dist" values are computed and
     * locationText stays null.
     */
    private var deviceLocation: Location? = LastKnownLocationSource.getLastKnownLocation(app.applicationContext)

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
        val lat = AGeoPoint.e6ToDegrees(prefs.getInt("map.lat", 0))
        val lon = AGeoPoint.e6ToDegrees(prefs.getInt("map.lon", 0))
        mapCenter = AGeoPoint(lat, lon)

        formatter = CoordFormatter.fromDefaultPrefs(app.applicationContext)
        resources = app.resources

        deviceLocation?.let { loc ->
            val ctx = app.applicationContext
            if (NetworkChecker.isNetworkAvailable(ctx)) {
                // The callback falls back to the formatted coordinates when the lookup returns
                // null or blank text. Without a network, the coordinates are used at once.
                AddressSearch.reverseGeocode(ctx, loc.latitude, loc.longitude) { r ->
                    locationText.value = if (r.isNullOrBlank()) {
                        formatter.formatPoint(loc)
                    } else r
                }
            } else {
                locationText.value = formatter.formatPoint(loc)
            }
        }
    }

    /**
     * The possible oder by values.
     */
    enum class SortOrder {
        Date,
        Name,
        DistanceDeviceLocation,
        DistanceMapCenter,
        TrackLength,
        RouteLength
    }


    /** The name of the one selected item or folder, null unless exactly one is selected. */
    fun getTitle(): String? {
        // With any folder checked, only folderIds is considered. So one folder plus any number of
        // items still gives that folder's name, while two folders give null.
        val id = if (folderIds.isEmpty()) selectedIds.singleOrNull() else folderIds.singleOrNull()
        return id?.let { findItemById(it)?.name }
    }

    abstract fun getSelectionSummary(count: Int): String

    /**
     * Some filter has changed. Update the data.
     */
    abstract fun onFilterChanged(filter: String?)

    /**
     * Refresh the data.
     */
    abstract fun refresh()

    /**
     * Reload the data.
     */
    abstract fun reload()

    /** Opens the folder [id]; for an item, reloads the list. */
    fun onItemChanged(id: Long) {
        val item = findItemById(id)
        // Unknown ids, like items whose isVisible is false, only refresh. Assigning selectedItem
        // also refreshes, through its setter.
        if (item != null && item.isVisible) selectedItem = item else refresh()
    }

    abstract fun onItemRenamed(id: Long, newName: String)

    abstract fun getPointOf(item: MapItem): AltitudePoint

    abstract fun getItemsInFolder(folderId: Long, filterVal: String? = null): List<MapItem>

    /**
     * Deletes the selected items (folders with their items) from their store and reloads the list.
     */
    abstract fun deleteSelectedItems()

    /**
     * Copies the selected items into the shown folder and reloads the list.
     *
     * @return false when a limit stopped the copying (the copies made so far stay)
     */
    abstract fun copySelectedItems(): Boolean

    val allSelectedIds: ArrayList<Long>
        get() {
            val ids = ArrayList<Long>()
            ids.addAll(folderIds)
            ids.addAll(selectedIds)
            return ids
        }

    /**
     * TrackLength and RouteLength fall back to date order here unless a subclass overrides this
     * method. The distance orders read the values that updateDistances stores under the same keys.
     */
    protected open fun sortItems(items: ArrayList<T>, sortOrder: SortOrder) {
        when (sortOrder) {
            SortOrder.Name -> items.sortWith(NameComparator())
            SortOrder.DistanceDeviceLocation -> items.sortWith(DistanceComparator("dist"))
            SortOrder.DistanceMapCenter -> items.sortWith(DistanceComparator("distMapCenter"))
            else -> items.sortWith(DateComparator()) // sort by date
        }
    }

    fun putPosition(position: Int) {
        // The position is stored under the item that was selected before the last selectedItem
        // change. Calling this after such a change saves the position of the item that was left.
        positionsById[previousItemId] = position
    }

    /**
     * checkedIds is the complete checked set, and item is the one whose state just changed; the
     * two sets are updated step by step from item. Example: checking folder 5 with children 8 and
     * 9 gives folderIds {5}, selectedIds {8, 9} and a summary for 2. Unchecking the folder removes
     * 8 and 9, even if they were also checked one by one.
     */
    fun updateSelection(checkedIds: Set<Long>, item: MapItem?) {
        if (checkedIds.isEmpty()) {
            folderIds.clear()
            selectedIds.clear()
            selectionTitle.value = null
        } else {
            item?.let {
                if (checkedIds.contains(it.id)) {
                    LogUtil.debug("item selected: ${it.id}")
                    if (it.isVisible) {
                        folderIds.add(it.id)
                        selectedIds.addAll(getItemsInFolder(it.id).map { child -> child.id })
                    } else {
                        selectedIds.add(it.id)
                    }
                } else {
                    LogUtil.debug("item de-selected: ${it.id}")
                    if (it.isVisible) {
                        folderIds.remove(it.id)
                        selectedIds.removeAll(getItemsInFolder(it.id).map { child -> child.id }.toSet())
                    } else {
                        selectedIds.remove(it.id)
                    }
                }
            }

            if (folderIds.isNotEmpty() || selectedIds.isNotEmpty()) {
                // Only selectedIds.size is counted, so folder ids do not add to the summary.
                selectionTitle.value = getSelectionSummary(selectedIds.size)
            } else {
                selectionTitle.value = null
            }
        }
        this.checkedIds = checkedIds
    }

    fun clearSelection() {
        folderIds.clear()
        selectedIds.clear()
        checkedIds = null
        selectionTitle.value = null
    }

    fun findItemById(id: Long): T? {
        // This scans the published list linearly. It returns null when no list is loaded or the id
        // is absent.
        getItems().value?.forEach {
            if (it.id == id) return it
        }
        return null
    }

    protected fun updateDistances(items: MutableList<out MapItem>) {
        if (items.isNotEmpty()) {
            items.forEach { i ->
                if (!i.isVisible) {
                    val dp = getPointOf(i)
                    deviceLocation?.let { loc ->
                        i.putData("dist", distanceCalculator.distanceFrom(dp, loc.latitude, loc.longitude))
                    }

                    i.putData("distMapCenter", distanceCalculator.distance(mapCenter, dp))
                }
            }
        }
    }

    val hasDeviceLocation: Boolean
        get() = this.deviceLocation != null

    private var loadJob: Job? = null

    /**
     * Loads the list in the background: the items that [query] finds in the open folder (the top
     * level when none is open) with the name filter [filterVal], with their distances, sorted.
     */
    protected fun loadItems(filterVal: String?, query: (folderId: Long, filterVal: String?) -> ArrayList<T>) {
        // The folder and the sort order are captured before launching, so later changes do not
        // affect this load. The previous load is cancelled so that a superseded query is stopped.
        val folderId = selectedItem?.id ?: -1L
        val order = sortOrder
        loadJob?.cancel()
        loadJob = scope.launch {
            val list = query(folderId, filterVal)
            updateDistances(list)
            sortItems(list, order)
            // LiveData.value may only be set on the main thread.
            withContext(Dispatchers.Main) { getItems().value = list }
        }
    }

    override fun onCleared() {
        // Cancelling the scope also stops any running loadJob.
        scope.cancel()
        super.onCleared()
    }

    companion object
}
