package com.miberen.mapapp.lists

import android.app.Application
import androidx.lifecycle.MutableLiveData
import app.routes.TrackManager
import com.miberen.mapapp.CacheActionListener
import com.miberen.mapapp.R
import com.miberen.mapapp.model.AGeoPoint
import com.miberen.mapapp.model.MapItem
import com.miberen.mapapp.model.TrackInfo
import geo.AltitudePoint

/**
 * The saved tracks of [TrackManager] for [TrackListActivity]: those of the open folder (the top
 * level when none is open), loaded in the background, again whenever the store changes. The tracks
 * [shownIds] (those on the map) are marked visible.
 */
class TrackListViewModel(app: Application) : ItemListViewModel<TrackInfo>(app) {

    private val items = MutableLiveData<ArrayList<TrackInfo>>()
    private val trackManager = TrackManager.getInstance(app)
    private var filter: String? = null

    /** The ids of the tracks shown on the map. */
    var shownIds = LongArray(0)

    private val storeListener = object : CacheActionListener {
        override fun onItemsChanged(type: CacheActionListener.CacheActionType, ids: LongArray) = refresh()
        override fun onItemsDeleted(type: CacheActionListener.CacheActionType, ids: LongArray) = refresh()
    }

    init {
        trackManager.addListener(storeListener)
    }

    override fun onCleared() {
        trackManager.removeListener(storeListener)
        super.onCleared()
    }

    override fun getItems() = items

    override fun refresh() = loadItems(filter, ::queryTracks)

    override fun reload() = refresh()

    override fun getSelectionSummary(count: Int): String =
        resources.getQuantityString(R.plurals.tracks, count, count)

    /** Shows only the tracks whose name contains [filter] (all for null or blank). */
    override fun onFilterChanged(filter: String?) {
        this.filter = filter?.takeIf { it.isNotBlank() }
        refresh()
    }

    /** Renames track [id]; a blank name is refused. */
    override fun onItemRenamed(id: Long, newName: String) {
        if (newName.isBlank()) return
        val track = trackManager.getTrackInfo(id) ?: return
        track.name = newName.trim()
        trackManager.updateTrack(track)
    }

    /** The track's first point (0,0 for a track without points). */
    override fun getPointOf(item: MapItem): AltitudePoint =
        trackManager.getTrack(item.id)?.segments?.firstOrNull()?.points?.firstOrNull() ?: AGeoPoint()

    override fun getItemsInFolder(folderId: Long, filterVal: String?): List<MapItem> = queryTracks(folderId, filterVal)

    /** The saved (not the recording) tracks of folder [folderId]. */
    private fun queryTracks(folderId: Long, filterVal: String?): ArrayList<TrackInfo> {
        val byName = if (filterVal != null) " AND name LIKE ?" else ""
        val args = listOfNotNull(folderId.toString(), filterVal?.let { "%$it%" }).toTypedArray()
        val tracks = ArrayList(trackManager.queryTracks("active=0 AND parentId=?$byName", args))
        tracks.forEach { it.isVisible = it.id in shownIds }
        return tracks
    }

    override fun deleteSelectedItems() {
        val ids = allSelectedIds.distinct().toLongArray()
        clearSelection()
        trackManager.deleteTracks(ids)
    }

    /** The track list offers no copy (its rows have no such action), so nothing is copied. */
    override fun copySelectedItems(): Boolean = true

    /** Tracks by length, shortest first; the other orders as [ItemListViewModel] sorts them. */
    override fun sortItems(items: ArrayList<TrackInfo>, sortOrder: SortOrder) {
        if (sortOrder == SortOrder.TrackLength) items.sortBy { it.length } else super.sortItems(items, sortOrder)
    }
}
