/*
 * Shows the waypoints from WaypointListViewModel in a RecyclerView, lets the user select them, and
 * starts other screens or map views for the selection. Each time the view model publishes a new
 * item list, setupList builds a fresh WaypointListAdapter, which binds each row and loads photo
 * thumbnails in a coroutine into the view model's database cache. Selection changes flow from the
 * adapter's listener into the view model, whose selectionTitle then opens, retitles or closes the
 * contextual action mode run by ActionModeCallback. The sort order is read in onCreate and written
 * in onPause under the same preference key, and onResume asks the view model to refresh its items.
 */
package com.miberen.mapapp.lists

import android.Manifest
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.collection.LongSparseArray
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.coords.DistanceFormatter
import app.coords.LogUtil
import app.coords.PlainTileDownloadTask
import app.coords.TextVisibilityHelper
import app.coords.TimeFormatter
import app.coords.UnitFormatter
import app.coords.navigateTo
import app.coords.showOnMap
import data.WayPointManager
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity
import com.miberen.mapapp.CoordFormatter
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.MapIconDrawer
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteActions
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.ThumbnailSize
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * List waypoints.
 */
class WaypointListActivity : RouteListBaseActivity() {

    companion object

    /**
     * A ViewHolder used for the entries in the list.
     */
    internal class ViewHolder(itemView: View) : SelectableViewHolder(itemView) {
        /**
         * Each row view is looked up once when the holder is created, so binding only sets values
         * on these fields.
         */
        val imageView: SelectableImageView = itemView.findViewById(R.id.waypoint_thumb)
        val titleView: TextView = itemView.findViewById(R.id.waypoint_title)
        val nameView: TextView = itemView.findViewById(R.id.waypoint_name)
        val timeView: TextView = itemView.findViewById(R.id.waypoint_note)
        val distanceView: TextView = itemView.findViewById(R.id.waypoint_distance)
        val subtitleView: TextView = itemView.findViewById(R.id.waypoint_subtitle)
        val distanceLabel: TextView = itemView.findViewById(R.id.waypoint_distance_label)
        val iconView: ImageView = itemView.findViewById(R.id.waypoint_active_icon)
        val selectionBadge: ImageView = itemView.findViewById(R.id.selection_badge)

        /**
         * The selected state goes to the six text views so their selected styling follows the row;
         * the image views and the selection badge are left unchanged here.
         */
        override fun setItemSelected(selected: Boolean) {
            titleView.isSelected = selected
            nameView.isSelected = selected
            timeView.isSelected = selected
            distanceView.isSelected = selected
            subtitleView.isSelected = selected
            distanceLabel.isSelected = selected
        }
    }

    /**
     * Special implementation of SelectableListAdapter which loads the
     * thumbnails in the background.
     */
    internal class WaypointListAdapter(
        ctx: Context,
        private val viewModel: ItemListViewModel<*>,
        waypoints: MutableList<WayPoint>,
        selectionChangeListener: SelectionListener<WayPoint>,
        preselectIDs: Set<Long>?) : SelectableListAdapter<WayPoint, ViewHolder>(ctx, waypoints, selectionChangeListener, preselectIDs) {

        private val mapIconDrawer = MapIconDrawer(ctx)
        private val distanceFormatter = DistanceFormatter()
        /**
         * Holds the formatted coordinate text for each waypoint id; an entry is only added when
         * the id has none yet.
         */
        private val subtitleCache = LongSparseArray<String>()
        private val coordFormatter = CoordFormatter.fromDefaultPrefs(ctx)
        /**
         * Supplies each waypoint's photo list, which is read on the main thread during binding.
         */
        private val photoDao = WayPointManager.getInstance(ctx)

        /**
         * Thumbnail loads start here on the main thread; only the thumbnail creation itself moves
         * to the IO dispatcher.
         */
        private val scope = CoroutineScope(Dispatchers.Main)
        /**
         * Holds the ids whose thumbnail is being created; while an id is here, binding skips the
         * photo lookup and the row keeps its map icon.
         */
        private val pendingThumbnailIds = HashSet<Long>()

        /**
         *  Returns true if the waypoint photo is found in memory cache, false otherwise.
         *  The actual task of loading the image for the thumbnail is done in a coroutine.
         */
        private fun bindCachedThumbnail(wp: WayPoint, imageView: ImageView, position: Int): Boolean {
            // A load for this waypoint is already running, so a miss is reported instead of
            // starting a second load.
            if (pendingThumbnailIds.contains(wp.id))
                return false

            // Only the first photo in the list is used; a waypoint with no photo, or whose first
            // photo file is missing, falls through to false.
            val wpPhotos = photoDao.getPhotos(wp.id)
            if (wpPhotos.isNotEmpty()) { // found a waypoint photo, use this as a thumbnail image
                val firstPhoto = wpPhotos.first()
                val photoFile = File(firstPhoto.path)
                LogUtil.log("${wp.name} : containsPhoto $photoFile")
                if (photoFile.exists()) {
                    val cache = viewModel.database
                    // The bitmap cache belongs to the view model and is keyed by the id as a
                    // string, so thumbnails made here are still found after setupList rebuilds the
                    // adapter.
                    val cachedBmp = cache[wp.id.toString()] as Bitmap?
                    if (cachedBmp == null) {
                        imageView.setTag(wp.id)

                        val context = this.context
                        val wpId = wp.id
                        // mark the waypoint so no second load is started while this one runs
                        synchronized(pendingThumbnailIds) {
                            pendingThumbnailIds.add(wpId)
                        }
                        // The method returns false right after this launch, so the caller shows
                        // the map icon until the bitmap is ready.
                        scope.launch {
                            val bmp = withContext(Dispatchers.IO) {
                                PlainTileDownloadTask.createThumbnail(
                                    context,
                                    photoFile,
                                    "thumb_wp_",
                                    ThumbnailSize.sizeFor(context)
                                )
                            }
                            // On success the bitmap goes into the cache and the row at the
                            // position captured at bind time is redrawn; that rebind runs in a
                            // later layout pass, after the id is removed from the pending set
                            // below, so it finds the cached bitmap. A null result caches nothing,
                            // and the next bind tries again.
                            bmp?.let {
                                cache.put(wpId.toString(), bmp)
                                notifyItemChanged(position)
                            }
                            synchronized(pendingThumbnailIds) {
                                pendingThumbnailIds.remove(wpId)
                            }
                        }
                    } else {
                        imageView.setImageBitmap(cachedBmp)
                        return true
                    }

                }
            }

            return false
        }

        /**
         * Fills one row: items whose isVisible is true get the folder icon and no coordinates, and
         * the others get a photo thumbnail or their map icon plus the formatted coordinates.
         */
        fun bindItem(holder: ViewHolder, position: Int) {
            val wp = items[position] as WayPoint

            if (wp.isVisible) {
                holder.imageView.setImageResource(R.drawable.ic_folder)
                holder.distanceView.visibility = View.GONE
                holder.subtitleView.visibility = View.GONE
                holder.distanceLabel.visibility = View.GONE
                // iconView and selectionBadge are set again below from isActive and visited, so
                // those later values are what the row shows.
                holder.iconView.visibility = View.GONE
                holder.selectionBadge.visibility = View.GONE
            } else {
                // Falls back to the icon that MapIconDrawer gives for the waypoint's index; if
                // that icon is null, the image view keeps whatever it showed before.
                if (!bindCachedThumbnail(wp, holder.imageView.imageView, position)) {
                    mapIconDrawer.getIcon(wp.index)?.let {
                        holder.imageView.setImageResource(it.iconResId)
                    }
                }
            }

            // format the date/time as the title
            holder.titleView.text = TimeFormatter.format(wp.time)
            holder.nameView.text = wp.name
            TextVisibilityHelper.setTextOrHide(holder.timeView, wp.note)

            holder.iconView.visibility = if (wp.isActive) View.VISIBLE else View.GONE
            holder.selectionBadge.visibility = if (wp.visited) View.VISIBLE else View.GONE

            if (!wp.isVisible) {
                if (subtitleCache.get(wp.id) == null) {
                    subtitleCache.put(wp.id, coordFormatter.formatPoint(wp))
                }

                holder.subtitleView.text = coordFormatter.formatPoint(wp)
                holder.subtitleView.visibility = View.VISIBLE
            } else {
                holder.subtitleView.visibility = View.GONE
            }

            // The distance is shown only when the waypoint has a "dist" data entry, which must
            // hold a Double for the cast to succeed; it is formatted in the default units with
            // this adapter's DistanceFormatter.
            if (wp.hasData("dist")) {
                holder.distanceLabel.text = UnitFormatter.formatDistanceDefault(
                    wp.getData("dist") as Double,
                    distanceFormatter
                ).format(context)
                holder.distanceLabel.visibility = View.VISIBLE
            } else {
                holder.distanceLabel.visibility = View.GONE
            }
            // Selection state is applied last, after all the row content is set.
            bindSelection(holder, wp.id, position, holder.imageView)
        }

        /**
         * Every row uses the same layout, and the view type argument is ignored.
         */
        override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder =
            ViewHolder(inflater.inflate(R.layout.waypoint_list_item, parent, false))

        override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) =
            bindItem(viewHolder as ViewHolder, i)
    }

    /**
     * [ActionModeCallback] implementation for this list. Provides the action-buttons for
     * the contextual action-mode.
     */
    private inner class ActionModeCallback(bundleConstant: String? = null) : ListActionModeCallback(
        this@WaypointListActivity,
        this@WaypointListActivity.recyclerView,
        bundleConstant,
    ) {
        /**
         * Item 210 is declared here and is not added in onCreateActionMode; its click is handled
         * in onActionItemClicked below.
         */
        override val actionItems = listOf(ListActionModeCallback.ActionItem(210, R.string.coordinates))

        /**
         * Adds four fixed menu ids after the base menu: 200 starts the route, 201 shows the
         * waypoint on the map, 202 navigates and 211 measures. onActionItemClicked and
         * onPrepareActionMode use the same numbers.
         */
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(actionMode, menu)
            menu.add(0, 200, 0, R.string.tracking_action).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 201, 0, R.string.show_on_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 202, 0, R.string.navigate_to).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 211, 0, R.string.measure).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        /**
         * Dispatch menu item calls to the callback methods.
         */
        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            val handled = when (menuItem.itemId) {
                200 -> {
                    stopTracking()
                    true
                }

                201 -> {
                    openWaypointDetails()
                    true
                }

                202 -> {
                    openWaypointOnMap()
                    true
                }

                210 -> {
                    // Opens the coordinates screen for the first id in the selection; with an
                    // empty selection nothing starts, but the click still counts as handled.
                    viewModel.selectedIds.firstOrNull()?.let {
                        val addWPIntent = Intent(
                            this@WaypointListActivity,
                            AddWaypointFromCoordinatesActivity::class.java
                        )
                        addWPIntent.putExtra("wp.id", it)
                        startActivity(addWPIntent)
                    }
                    true
                }

                211 -> {
                    openMeasureView()
                    true
                }

                else -> super.onActionItemClicked(actionMode, menuItem)
            }
            return handled
        }

        /**
         * Prepare the action mode menu.
         */
        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // This runs whenever the action mode is invalidated, which happens on each selection
            // change. For example, with two waypoints selected, items 200, 201, 202 and 210 are
            // disabled and 211 is visible; with one selected, those four are enabled and 211 is
            // hidden.
            val count = viewModel.selectedIds.size
            val isOne = count == 1

            // if only one is selected enable the menu items in question.
            menu.findItem(200)?.isEnabled = isOne
            menu.findItem(201).isEnabled = isOne
            menu.findItem(202).isEnabled = isOne

            // enabled only if exactly one is selected
            menu.findItem(210).isEnabled = isOne

            // if exactly two are selected show the measure action
            menu.findItem(211)?.isVisible = viewModel.selectedIds.size == 2
            return super.onPrepareActionMode(actionMode, menu)
        }

        /**
         * Runs [navigateTo] for the selected waypoint.
         */
        private fun openWaypointOnMap() {
            // Reads the first selected id; item 202 is only enabled when exactly one waypoint is
            // selected. If the lookup returns null, nothing happens.
            val vm = listViewModel
            val wp = vm.findItemById(vm.selectedIds.first()) as WayPoint?
            wp?.navigateTo(this@WaypointListActivity)
        }

        /**
         * Runs [showOnMap] for the selected waypoint.
         */
        private fun openWaypointDetails() {
            // Uses the same lookup as openWaypointOnMap but calls showOnMap; it is reached from
            // item 201.
            val vm = listViewModel
            val wp = vm.findItemById(vm.selectedIds.first()) as WayPoint?
            wp?.showOnMap(this@WaypointListActivity)
        }

        /**
         * Hands the selected waypoint to the tracking service; closes the list on success.
         */
        private fun stopTracking() {
            // Without the location permission, that is asked for first; once it is granted,
            // onRequestPermissionsResult does the Go there again.
            if (ContextCompat.checkSelfPermission(this@WaypointListActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Stores this method so that a later grant for request 200 can run it again.
                goThereAfterPermission = ::stopTracking
                return ActivityCompat.requestPermissions(this@WaypointListActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 200)
            }
            // Without a connection or a bound service nothing happens; the list closes only when a
            // waypoint was found and startRouteToWaypoint returned true.
            trackingConnection?.let { tc ->
                tc.getService()?.let { trackingService ->
                    val vm = listViewModel
                    val wp = vm.findItemById(vm.selectedIds.first()) as WayPoint?
                    if (wp != null && RouteActions.startRouteToWaypoint(
                            this@WaypointListActivity,
                            trackingService,
                            wp
                        )
                    )
                        finish()
                }
            }
        }
    }

    override val contentLayoutId: Int = R.layout.activity_item_list

    /** The Go there that waits for the location permission asked for. */
    private var goThereAfterPermission: (() -> Unit)? = null

    /** A grant of the location permission does the Go there again, while its waypoint is still selected. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The request code matches the one used in stopTracking, and only the first result is
        // checked because a single permission is requested.
        if (requestCode == 200 && actionMode != null && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) goThereAfterPermission?.invoke()
    }

    /**
     * The view model is scoped to this activity, so the items, the selection and the thumbnail
     * cache outlive configuration changes.
     */
    private val viewModel: WaypointListViewModel by viewModels()
    override val listViewModel: ItemListViewModel<*>
        get() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A stored sort order replaces the view model's default; onPause writes the same key.
        readSortOrder("wpListSortOrder")?.let {
            viewModel.sortOrder = it
        }

        // Each new item list recomputes the options menu, so item 101 is hidden for an empty list,
        // and then rebuilds the adapter.
        viewModel.getItems().observe(this) {
            invalidateOptionsMenu()
            setupList(it)
        }

        // A non-null title means a selection exists: the action mode is started only if none is
        // open, then retitled and invalidated so that onPrepareActionMode counts the selection
        // again. A null title ends the action mode.
        viewModel.selectionTitle.observe(this) { title ->
            if (title != null) {
                actionMode = actionMode ?: startSupportActionMode(ActionModeCallback())
                actionMode?.title = title
                actionMode?.invalidate()
            } else {
                actionMode?.finish()
                actionMode = null
            }
        }
    }

    /**
     * Sends all selected ids to the map activity chosen by IntentTargetResolver; with nothing
     * selected, it does nothing.
     */
    override fun viewOnMap() {
        if (viewModel.selectedIds.isNotEmpty()) {
            val viewIntent = Intent(
                this,
                IntentTargetResolver[this].getMapActivityClass()
            ).apply {
                action = Intent.ACTION_VIEW
                putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                putExtra("wps_ids", viewModel.selectedIds.toLongArray())
            }
            startActivity(viewIntent)
        }
    }

    /**
     * Starts the EditWaypointActivity for a waypoint.
     *
     * @param wpID The ID of the waypoint to edit.
     */
    override fun openEditWaypoint(wpID: Long) {
        Intent(this, EditWaypointActivity::class.java).apply {
            putExtra("wpId", wpID)
            startActivity(this)
        }
    }

    /**
     * Opens a folder in the list.
     *
     * @param id The folderId.
     */
    override fun openFolder(id: Long) {
        listViewModel.onItemChanged(id)
    }

    /**
     * Setup the list to display.
     */
    private fun setupList(waypoints: MutableList<WayPoint>) {
        val listener = object : SelectableListAdapter.SelectionListener<WayPoint> {
            // interceptSelect always returns false, so no click is ever kept from selecting an
            // item.
            override fun shouldInterceptSelect(clickedItem: WayPoint): Boolean =
                interceptSelect(clickedItem as WayPoint)

            /**
             * Evaluate, if selection of an item should get intercepted.
             *
             * @param clickedItem The clicked item.
             * @return If the 'clickedItem' should not be selected.
             */
            fun interceptSelect(clickedItem: WayPoint): Boolean {
                return false
            }

            override fun onItemTapped(itemId: Long) {
                // Tapping an item whose isVisible is true makes it the view model's selectedItem,
                // which the add action then passes as folderId; any other item opens its details
                // screen. Unknown ids are ignored.
                viewModel.findItemById(itemId)?.let { wp ->
                    if (wp.isVisible) {
                        viewModel.selectedItem = wp
                    } else {
                        val detailsIntent = Intent(
                            this@WaypointListActivity,
                            WaypointDetailsActivity::class.java
                        ).apply {
                            putExtra("wp.id", wp.id)
                        }
                        startActivity(detailsIntent)
                    }
                }
            }

            override fun onSelectionChanged(checkedIDs: Set<Long>, lastChangedItem: WayPoint?) {
                onCheckedChanged(checkedIDs, lastChangedItem as WayPoint?)
            }

            /**
             * Called when the selection of the list changed.
             */
            fun onCheckedChanged(checkedIDs: Set<Long>, changedItem: WayPoint?) {
                // The view model is updated first so that the invalidated action mode reads the
                // new selection.
                viewModel.updateSelection(checkedIDs, changedItem)
                actionMode?.invalidate()
            }
        }

        prepareListUpdate()

        val list = recyclerView
        // A new adapter is built for every list and is preselected with the view model's
        // checkedIds, so the selection survives the rebuild; a long click switches into selection
        // mode, and the adapter is set to exclusive.
        val adapter = WaypointListAdapter(
            this,
            viewModel,
            waypoints,
            listener,
            viewModel.checkedIds
        )
        adapter.setSelectionMode(SelectableListAdapter.SelectionMode.LongCLickToSwitchSelectionMode)
        adapter.setExclusive(true)
        list.adapter = adapter
        finishListUpdate()
    }

    /**
     * Opens the measure view for the selected waypoints.
     */
    private fun openMeasureView() {
        // Works like viewOnMap but asks the map activity for the measure view; its action item is
        // visible only when exactly two waypoints are selected.
        if (viewModel.selectedIds.isNotEmpty()) {
            val viewIntent = Intent(
                this,
                IntentTargetResolver[this].getMapActivityClass()
            ).apply {
                action = Intent.ACTION_VIEW
                putExtra("com.miberen.view.what", "measure_wps")
                putExtra("wps_ids", viewModel.selectedIds.toLongArray())
            }
            startActivity(viewIntent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item 100 adds a waypoint and item 101 runs the view model's list action;
        // onPrepareOptionsMenu hides 101 while the list is empty.
        menu.add(0, 100, 1, R.string.add)
            .setIcon(R.drawable.ic_add)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 101, 6, R.string.list_action).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            100 -> {
                val addWPIntent =
                    Intent(this, AddWaypointFromCoordinatesActivity::class.java)
                (viewModel.selectedItem as WayPoint?)?.let {
                    // When there is a selectedItem, its id is passed as the folderId extra;
                    // otherwise no folderId is sent.
                    addWPIntent.putExtra("folderId", it.id)
                }
                startActivity(
                    addWPIntent,
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
                true
            }

            101 -> {
                viewModel.onListAction()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves the sort order as its enum ordinal under the key that onCreate reads back.
        val editor = getPreferences(MODE_PRIVATE).edit()
        if (editor != null) {
            editor.putInt("wpListSortOrder", viewModel.sortOrder.ordinal)
            editor.apply()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(133).isVisible = viewModel.hasDeviceLocation
        // Item 101 is shown only when the current item list is non-null and non-empty.
        menu.findItem(101).isVisible = !viewModel.getItems().value.isNullOrEmpty()

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Reloads the list.
     */
    override fun onResume() {
        super.onResume()
        // Reloads the items each time the screen returns to the foreground; the items observer
        // then rebuilds the adapter.
        viewModel.refresh()
    }
}
