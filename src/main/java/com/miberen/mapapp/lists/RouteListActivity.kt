/*
 * Shows the stored routes in a selectable list and lets the user open, follow, edit, copy, plan or
 * import them. The activity observes two view model streams: each new item list rebuilds the
 * RouteAdapter, and each selection title starts or retitles the action mode, while a null title
 * ends it. Selection changes flow from the adapter's listener into the view model and then
 * invalidate the action mode, so its items match how many routes are checked. The sort order is
 * read from private preferences in onCreate and written back in onPause. The list is refreshed on
 * every resume and after each import attempt.
 */
package com.miberen.mapapp.lists

import app.model.RouteInfo

import app.coords.TimeFormatter
import app.coords.DialogHelper
import app.coords.TextVisibilityHelper
import app.coords.UnitFormatter
import app.coords.DistanceFormatter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.miberen.mapapp.R
import com.miberen.mapapp.RouteActions
import com.miberen.mapapp.IntentTargetResolver
import com.miberen.mapapp.ImportOptions
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.RouteDialogs
import com.miberen.mapapp.RoutePlannerActivity
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.ui.SelectableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.RouteBitmapLoader

import app.dialog.MultiEditDialogFragment
import app.dialog.ConfirmDialogFragment
import app.routes.RouteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouteListActivity :
    RouteListBaseActivity(),
    MultiEditDialogFragment.Callback,
    ConfirmDialogFragment.CheckboxDialogListener {

    companion object

    /**
     * The main view model for the [RouteListActivity].
     */
    private val viewModel: RouteListViewModel by viewModels()

    /**
     * Returns the list mode.
     */
    override fun getListMode(): Int = 3

    /**
     * Exposes the same view model to the base class through its generic type, so openFolder and
     * onPrepareActionMode act on the very instance this class observes.
     */
    override val listViewModel: ItemListViewModel<*> get() = viewModel

    /**
     * The copy dialog built in showCopyDialog returns here, with the route id in its passthrough
     * bundle and the state of its open-in-edit-mode checkbox; a missing bundle makes this a no-op.
     */
    override fun onCheckboxDialogConfirmed(actionCode: Int, checkBoxState: Boolean, passthroughBundle: Bundle?) {
        if (passthroughBundle != null) {
            val routeId = passthroughBundle.getLong("routeId")
            viewModel.routeChecked(routeId, checkBoxState)
        }
    }

    /**
     * Targets whichever map activity the resolver returns for this context, passing every selected
     * id. With SINGLE_TOP, a map activity already on top of the stack receives the intent instead
     * of a new instance being created.
     */
    override fun viewOnMap() {
        val intent = Intent(this, IntentTargetResolver[this].getMapActivityClass())
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
        intent.putExtra("routeIds", viewModel.selectedIds.toLongArray())
        startActivity(intent)
    }

    /**
     * Unknown ids return silently; otherwise the route dialog replaces whatever dialog is
     * currently on top.
     */
    override fun showRouteDialog(itemId: Long) {
        val route = viewModel.findItemById(itemId) ?: return
        val dialog = RouteDialogs.createRouteDialog(this, route, 4)
        DialogHelper.replaceTopDialog(this, dialog)
    }

    /**
     * Opening a folder is only reported to the view model as a change of that item id.
     */
    override fun openFolder(folderId: Long) {
        listViewModel.onItemChanged(folderId)
    }

    override fun onMultiValueAction(actionCode: Int, values: Array<String>, extra: Bundle) {
        when (actionCode) {
            // Only action code 4 is handled, and only when the dialog returned an item id;
            // values[0] and values[1] are passed on as the route's two edited fields, so the
            // dialog must return at least two values.
            4 -> {
                if (extra.containsKey("ret.itemId")) {
                    val routeId = extra.getLong("ret.itemId")
                    viewModel.updateRoute(routeId, values[0], values[1])
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A stored sort order, if any, is set before getItems is called below.
        val sortIdValue = readSortOrder("routeListSortOrder")
        if (null != sortIdValue) {
            viewModel.sortOrder = sortIdValue
        }

        val itemsData = viewModel.getItems()
        // Each emitted list rebuilds the options menu, whose current-location item depends on the
        // view model, and then replaces the adapter.
        itemsData.observe(this) { items ->
            invalidateOptionsMenu()
            setupAdapter(items)
        }

        val selectionTitleData = viewModel.selectionTitle
        selectionTitleData.observe(this) { title ->
            if (title != null) {
                // The elvis keeps a running action mode rather than starting a second one, so
                // repeated titles only change the text.
                actionMode = actionMode ?: startSupportActionMode(RouteActionModeCallback())
                actionMode?.title = title
            } else {
                actionMode?.finish()
                // Clearing the reference makes the next non-null title start a fresh action mode.
                actionMode = null
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Id 135 goes into the base class's sort submenu and switches the order to route length.
        getSortMenu().add(0, 135, 0, R.string.routelist_menu_order_length)
        // Id 136 opens the route planner, which comes back to this list with a stored route.
        menu.add(0, 136, 0, R.string.plan_route)
        // Id 137 imports a route from a file picked in the system's document picker.
        menu.add(0, 137, 0, R.string.import_route)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when {
        item.itemId == 135 -> {
            viewModel.sortOrder = ItemListViewModel.SortOrder.RouteLength
            true
        }
        item.itemId == 136 -> {
            startActivity(Intent(this, RoutePlannerActivity::class.java))
            true
        }
        item.itemId == 137 -> {
            // Request code 137 is matched in onActivityResult. The picker accepts any MIME type,
            // so an unusable file only shows up when the import throws.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 137)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * The file picked for the import (137): its first track (GPX, KML, KMZ, TCX), stored simplified
     * with its full points as contour, or the waypoints of a waypoint file, become a new route
     * named after the file. A file that gives no route is told in a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // The base class sees every result first; other request codes, cancelled picks and results
        // without a uri stop here.
        if (requestCode != 137 || resultCode != RESULT_OK || uri == null) return
        lifecycleScope.launch {
            // The import runs on the IO dispatcher, and any exception becomes null. Back on the
            // main thread, null shows the unsupported-format toast, and the list is refreshed in
            // either case.
            val ids = withContext(Dispatchers.IO) {
                try {
                    RouteRepository.getInstance(this@RouteListActivity)
                        .importRoute(this@RouteListActivity, null, uri, fileName(uri), null, ImportOptions(simplify = true))
                } catch (e: Exception) {
                    null
                }
            }
            if (ids == null) Toast.makeText(this@RouteListActivity, R.string.unsupported_format, Toast.LENGTH_LONG).show()
            viewModel.refresh()
        }
    }

    /** The name of the file at [uri], without its extension. */
    private fun fileName(uri: Uri): String? =
        (contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment)
            ?.substringBeforeLast('.')

    override fun onPause() {
        super.onPause()

        // The enum ordinal is stored under the same key that onCreate reads, so reordering the
        // SortOrder constants would change what a stored value means.
        val edit = getPreferences(Context.MODE_PRIVATE).edit()
        edit?.apply {
            putInt("routeListSortOrder", viewModel.sortOrder.ordinal)
            apply()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Item 133 is hidden while the view model has no device location; invalidateOptionsMenu in
        // the items observer re-runs this check.
        val miCurrLoc = menu.findItem(133)
        miCurrLoc.isVisible = viewModel.hasDeviceLocation

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume makes the list reflect changes made while another activity
        // was in front.
        viewModel.refresh()
    }

    /**
     * Sets up (and replaces the current) [SelectableListAdapter] showing the given routes.
     */
    private fun setupAdapter(routeInfos: MutableList<RouteInfo>) {
        val selectionListener = object : SelectableListAdapter.SelectionListener<RouteInfo> {
            override fun onSelectionChanged(checkedIDs: Set<Long>, changedItem: RouteInfo?) {
                // The view model receives the full checked set and the changed item. Invalidating
                // the action mode re-runs onPrepareActionMode, which shows or hides the
                // single-selection items.
                viewModel.updateSelection(checkedIDs, changedItem)
                actionMode?.invalidate()
            }

            override fun shouldInterceptSelect(clickedItem: RouteInfo): Boolean {
                // Taps are never intercepted, so selection always goes through the adapter's own
                // handling.
                return false
            }

            override fun onItemTapped(id: Long) {
                val route = viewModel.findItemById(id)
                route?.let { r ->
                    if (r.isVisible) {
                        viewModel.selectedItem = r
                    } else {
                        val intent = Intent(this@RouteListActivity, P2PRouteDetailsFragmentActivity::class.java)
                        intent.putExtra("routeIds", longArrayOf(r.id))
                        startActivity(intent)
                    }
                }
            }
        }

        // The adapter swap is bracketed by prepareListUpdate and finishListUpdate. The new adapter
        // starts from the view model's checked ids, so a selection survives a list reload.
        prepareListUpdate()
        recyclerView.adapter = RouteAdapter(this, routeInfos, selectionListener, viewModel.checkedIds).apply {
            // A long click switches into selection mode, and the exclusive flag is set on the
            // adapter as well.
            setSelectionMode(SelectableListAdapter.SelectionMode.LongCLickToSwitchSelectionMode)
            setExclusive(true)
        }
        finishListUpdate()

    }

    /**
     * A [ListActionModeCallback] instance for the activity.
     */
    inner class RouteActionModeCallback(title: String? = null) : ListActionModeCallback(
        this@RouteListActivity,
        recyclerView,
        title
    ) {
        /**
         * Only edit (202) is declared as a base action item; follow (200) and copy (204) are added
         * in onCreateActionMode.
         */
        private val actionItems2 = listOf(
            ActionItem(202, R.string.mi_edit)
        )

        override val actionItems: List<ActionItem> get() = actionItems2

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            var retVal = true
            when (menuItem.itemId) {
                // Follows the first selected id through the tracking service. If the service is
                // bound and following succeeds, the route is shown on the map and this list
                // closes; otherwise nothing visible happens.
                200 -> viewModel.selectedIds.firstOrNull()?.let { it1 ->
                    val serviceBinder = trackingConnection?.getService()
                    if (serviceBinder != null && RouteActions.followRoute(this@RouteListActivity, serviceBinder, it1)) {
                        viewOnMap()
                        finish()
                    }
                }
                // Opens the map in route edit mode for the first selected id only, even if more
                // routes are checked.
                202 -> viewModel.selectedIds.firstOrNull()?.let { it1 ->
                    val intent = Intent(
                        this@RouteListActivity,
                        IntentTargetResolver[this@RouteListActivity].getMapActivityClass()
                    )
                    intent.action = Intent.ACTION_VIEW
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("com.miberen.view.what", "com.miberen.edit.route")
                    intent.putExtra("routeIds", longArrayOf(it1))
                    startActivity(intent)
                }
                // Copying also uses only the first selected id.
                204 -> viewModel.selectedIds.firstOrNull()?.let { it1 -> showCopyDialog(it1) }
                else -> retVal = super.onActionItemClicked(actionMode, menuItem)
            }

            return retVal
        }

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(actionMode, menu)

            menu.add(0, 200, 1, R.string.mi_follow_route).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(0, 204, 7, R.string.mi_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            return true
        }

        /**
         * Shows/hides or enables/disables some [MenuItem]s depending on the number of selected
         * items.
         */
        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // With exactly one route checked, follow and copy are shown and edit is enabled. With
            // zero or several, follow and copy disappear and edit stays in the menu but is
            // disabled.
            val oneSelect = listViewModel.selectedIds.size == 1
            menu.findItem(200)?.isVisible = oneSelect
            menu.findItem(202)?.isEnabled = oneSelect
            menu.findItem(204)?.isVisible = oneSelect
            return super.onPrepareActionMode(actionMode, menu)
        }
    }

    /**
     * Shows the dialog to copy a route.
     *
     * @param itemId The route ID to copy.
     */
    private fun showCopyDialog(itemId: Long) {
        // The view model prepares the route and calls back with it. A null route still yields a
        // dialog, showing an empty name in the message.
        viewModel.onPrepareCopyRoute { routeToCopy ->
            val dialog = ConfirmDialogFragment()
            val args = Bundle()
            args.putString("msg", getString(R.string.copy_x, routeToCopy?.name ?: ""))
            args.putString("bt.pos.txt", getString(android.R.string.copy))
            args.putString("cb.text", getString(R.string.open_in_edit_mode))
            val ptBundle = Bundle()
            ptBundle.putLong("routeId", itemId)
            // This passthrough bundle comes back unchanged in onCheckboxDialogConfirmed, which
            // reads routeId from it.
            args.putBundle("com.miberen.mapapp.ptbundle", ptBundle)

            dialog.arguments = args
            DialogHelper.replaceTopDialog(this, dialog)
        }
    }

    /**
     * The list adapter to show the list entries.
     */
    private class RouteAdapter(
        private val ctx: Context, routeInfos: MutableList<RouteInfo>,
        selectionChangeListener: SelectableListAdapter.SelectionListener<RouteInfo>,
        checkedIDs: Set<Long>?
    ) : SelectableListAdapter<RouteInfo, RouteViewHolder>(ctx, routeInfos, selectionChangeListener, checkedIDs) {

        private val bitmapLoader: RouteBitmapLoader

        init {
            // The loader reports finished bitmaps through this callback. A real index refreshes
            // only that row, while -1 refreshes the whole list; nothing happens when hasChanges is
            // false.
            bitmapLoader = RouteBitmapLoader(ctx) { hasChanges, bitmapIdx ->
                if (hasChanges) {
                    if (bitmapIdx != -1) {
                        notifyItemChanged(bitmapIdx)
                    } else {
                        notifyDataSetChanged()
                    }
                }
            }
        }

        private val formatter = DistanceFormatter()

        fun bindItem(holder: RouteViewHolder, index: Int) {
            holder.run {
                val routeInfo = items[index]
                nameView.text = routeInfo.name

                // Visible routes show the device-location icon and badge instead of a preview,
                // time and details.
                if (routeInfo.isVisible) {
                    image.imageView.setImageDrawable(
                        ContextCompat.getDrawable(this@RouteAdapter.ctx, R.drawable.device_loc_enabled)
                    )
                    image.visibility = View.VISIBLE
                    timeView.visibility = View.GONE
                    badgeView.setText(R.string.display_device_loc_enabled)
                    badgeView.visibility = View.VISIBLE
                    divider.visibility = View.GONE
                    // A recycled row may still show a route's length, points and distance.
                    detailsView.visibility = View.GONE
                    pointsView.visibility = View.GONE
                    distanceView.visibility = View.GONE
                } else {
                    // The row index goes to the loader so its callback can notify exactly this
                    // position. A null bitmap hides the preview until the loader reports a change
                    // and the row is rebound.
                    val bmp = bitmapLoader.loadBitmap(ctx, routeInfo.id, image.imageView, index)
                    image.visibility = if (bmp != null) {
                        image.setImageBitmap(bmp)
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    timeView.text = TimeFormatter.format(routeInfo.time)
                    timeView.visibility = View.VISIBLE
                    // The description fills the badge, or the badge is hidden when there is no
                    // text to show.
                    TextVisibilityHelper.setTextOrHide(badgeView, routeInfo.description)
                    divider.visibility = View.VISIBLE
                    detailsView.visibility = View.VISIBLE
                    // The total distance is formatted with the default unit and inserted into the
                    // length template.
                    detailsView.text = ctx.getString(
                        R.string.x_length,
                        UnitFormatter.formatDistanceDefault(routeInfo.distance, formatter).format(ctx)
                    )
                    pointsView.visibility = if (routeInfo.isVisible) View.GONE else {
                        // The point count both picks the plural form and fills the number; for
                        // example, 1 gives the singular string and 25 the plural one.
                        pointsView.text =
                            ctx.resources.getQuantityString(
                                R.plurals.x_points,
                                routeInfo.points,
                                routeInfo.points
                            )

                        View.VISIBLE
                    }
                    // The dist value is optional. When present, the cast requires it to be a
                    // Double.
                    if (!routeInfo.hasData("dist")) {
                        distanceView.visibility = View.GONE
                    } else {
                        distanceView.text = UnitFormatter.formatDistanceDefault(
                            routeInfo.getData(
                                "dist"
                            ) as Double, formatter
                        ).format(ctx)
                        distanceView.visibility = View.VISIBLE
                    }
                }

                // Selection is bound last, so the checked state is applied over the views set
                // above; the preview image is passed along with the id and position.
                bindSelection(holder, routeInfo.id, index, image)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RouteViewHolder {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            val view = inflater.inflate(R.layout.route_list_item, parent, false)
            return RouteViewHolder(view)
        }

        override fun onBindViewHolder(holder: RouteViewHolder, position: Int) {
            bindItem(holder, position)
        }
    }

    /**
     * A view holder for Route list entries.
     */
    private class RouteViewHolder(itemView: View) : SelectableViewHolder(itemView) {
        val image: SelectableImageView = itemView.findViewById(R.id.iv_route_preview)
        val timeView: TextView = itemView.findViewById(R.id.tv_time)
        val nameView: TextView = itemView.findViewById(R.id.tv_name)
        val badgeView: TextView = itemView.findViewById(R.id.tv_badge)
        val divider: View = itemView.findViewById(R.id.divider)
        val detailsView: TextView = itemView.findViewById(R.id.tv_details)
        val pointsView: TextView = itemView.findViewById(R.id.tv_points)
        val distanceView: TextView = itemView.findViewById(R.id.tv_distance)

        /**
         * Marks each text view as selected or not; the image and the divider are left as they are
         * here.
         */
        override fun setItemSelected(selected: Boolean) {
            timeView.isSelected = selected
            nameView.isSelected = selected
            badgeView.isSelected = selected
            detailsView.isSelected = selected
            pointsView.isSelected = selected
            distanceView.isSelected = selected
        }
    }
}
