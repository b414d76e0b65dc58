package com.miberen.mapapp.lists

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import app.coords.DialogHelper
import app.dialog.ExportDialog
import app.dialog.TrackEditDialog
import com.miberen.mapapp.R
import com.miberen.mapapp.TileCacheDownloadDialog
import com.miberen.mapapp.model.TrackInfo
import com.miberen.mapapp.ui.TrackListAdapter
import com.miberen.mapapp.ui.WayPointArrayAdapter

/**
 * The stored tracks in the rows of [TrackListAdapter]; those the map shows (the intent's
 * "trackIds") are marked, and their icon shows them on the map. A tap on a row offers its
 * actions: show on the map, edit ([TrackEditDialog]), export ([ExportDialog]), cache the map along
 * it ([TileCacheDownloadDialog]) and delete.
 */
class TrackListActivity : RouteListBaseActivity() {

    private val viewModel: TrackListViewModel by viewModels()

    override val listViewModel: ItemListViewModel<*> get() = viewModel

    /** The base's layout with a ListView "track_list" for the rows. */
    override val contentLayoutId: Int = R.layout.activity_track_list

    override fun getListMode(): Int = LIST_MODE_TRACKS

    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel.shownIds = intent.getLongArrayExtra("trackIds") ?: LongArray(0)
        super.onCreate(savedInstanceState)
        readSortOrder("trackListSortOrder")?.let { viewModel.sortOrder = it }

        val list = findViewById<ListView>(R.id.track_list)
        list.emptyView = findViewById(R.id.tv_empty)
        list.setOnItemClickListener { _, _, _, id -> showTrackActions(id) }
        // one adapter (and its thumbnails) for the list's life; an update hands it the new items
        // with a single notice, so the list keeps its position
        val adapter = TrackListAdapter(this, layoutInflater, ArrayList()).apply {
            setActionListener(object : WayPointArrayAdapter.TrackActionListener {
                override fun onTrackAction(track: TrackInfo) = showOnMap(longArrayOf(track.id))
            })
        }
        list.adapter = adapter
        viewModel.getItems().observe(this) { tracks ->
            adapter.setNotifyOnChange(false)
            adapter.clear()
            adapter.addAll(tracks)
            adapter.notifyDataSetChanged()
        }
        viewModel.refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        getSortMenu().add(0, MENU_SORT_LENGTH, 0, R.string.routelist_menu_order_length)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // the sort by the distance from the device location needs one
        menu.findItem(133)?.isVisible = viewModel.hasDeviceLocation
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_SORT_LENGTH) return super.onOptionsItemSelected(item)
        viewModel.sortOrder = ItemListViewModel.SortOrder.TrackLength
        return true
    }

    override fun onPause() {
        super.onPause()
        getPreferences(MODE_PRIVATE).edit().putInt("trackListSortOrder", viewModel.sortOrder.ordinal).apply()
    }

    override fun viewOnMap() = showOnMap(viewModel.selectedIds.toLongArray())

    /** Shows the tracks [ids] on the map: a VIEW intent with "com.miberen.view.tracks" and "trackIds". */
    private fun showOnMap(ids: LongArray) = startMapView("com.miberen.view.tracks", "trackIds", ids)

    override fun openFolder(id: Long) {
        listViewModel.onItemChanged(id)
    }

    /** The actions of track [id]: show on the map, edit, export, cache the map along it, delete. */
    private fun showTrackActions(id: Long) {
        val track = viewModel.findItemById(id) ?: return
        AlertDialog.Builder(this)
            .setTitle(track.name)
            .setItems(R.array.track_actions) { _, which ->
                when (which) {
                    0 -> showOnMap(longArrayOf(id))
                    1 -> DialogHelper.showDialogFragment(this, TrackEditDialog().apply { arguments = bundleOf("track_id" to id) })
                    2 -> ExportDialog.show(this, LIST_MODE_TRACKS, longArrayOf(id))
                    3 -> TileCacheDownloadDialog.show(this, 0, id)
                    4 -> {
                        viewModel.clearSelection()
                        viewModel.selectedIds.add(id)
                        deleteSelectedItems()
                    }
                }
            }
            .show()
    }

    private companion object {
        const val MENU_SORT_LENGTH = 134
    }
}
