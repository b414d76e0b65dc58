/*
 * Runs the contextual action bar of a list activity. It builds the menu, and it shows or hides
 * Details and Filter according to how many items and folders are selected in the activity's
 * listViewModel. Each clicked action is forwarded to the activity. When the action mode ends, the
 * selection is cleared in both the RecyclerView adapter and the view model.
 */
package com.miberen.mapapp.lists

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.coords.DialogHelper
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.PluralIds
import com.miberen.mapapp.StringIds
import res.CommonStrings
import app.dialog.ConfirmDialogFragment

abstract class ListActionModeCallback(
    private val listActivity: RouteListBaseActivity,
    private val recyclerView: RecyclerView,
    private val title: String?
) : ActionMode.Callback {

    /**
     * When a subclass supplies any items here, Details and Filter move into a drop-down submenu
     * together with them.
     */
    open val actionItems = emptyList<ActionItem>()

    class ActionItem(val itemId: Int, val titleResId: Int)


    /**
     * Ids not matched here, including those of actionItems, return false unless a subclass
     * overrides this method.
     */
    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        val result = when (menuItem.itemId) {
            MI_DELETE -> {
                listActivity.deleteSelectedItems()
                true
            }

            // This branch only shows a confirmation dialog; its arguments carry the message and
            // the button text, and no copying happens here. Example: two folders holding five
            // items give the plural folder text for 2, followed by the summary for 5 in
            // parentheses.
            MI_COPY -> {
                val ctx = listActivity.applicationContext
                val vm = listActivity.listViewModel
                val dd = vm.folderIds
                val sd = vm.selectedIds
                val cdf = ConfirmDialogFragment()
                val args = Bundle()
                args.putInt("action", 2)
                val msg = if (dd.size == 0) {
                    ctx.getString(StringIds.copy_items_msg, vm.getSelectionSummary(sd.size))
                } else {
                    val count = vm.selectedIds.size
                    val text = ctx.resources.getQuantityString(PluralIds.folder_count, dd.size, dd.size) +
                            " (${vm.getSelectionSummary(count)})"
                    ctx.getString(StringIds.copy_items_msg, text)
                }
                args.putString("msg", msg)
                args.putString("bt.pos.txt", ctx.getString(CommonStrings.copy))
                cdf.arguments = args

                DialogHelper.showDialogFragment(listActivity, cdf)
                true
            }

            MI_DETAILS -> {
                val vm = listActivity.listViewModel
                // Details is visible only when exactly one item is selected, so the first id is
                // that item.
                vm.selectedIds.firstOrNull()?.let { listActivity.viewItemDetails(it) }
                true
            }

            MI_FILTER -> {
                val vm = listActivity.listViewModel
                vm.folderIds.firstOrNull()?.let { listActivity.filterItemsByFolder(it) }
                true
            }

            MI_RENAME -> {
                // getTitle gives null unless exactly one item or folder is selected.
                listActivity.renameSelectedItem(listActivity.listViewModel.getTitle())
                true
            }

            MI_SHOW_ON_MAP -> {
                listActivity.showAllItemsOnMap(true)
                true
            }

            MI_HIDE_FROM_MAP -> {
                listActivity.showAllItemsOnMap(false)
                true
            }

            MI_EXPORT -> {
                listActivity.exportSelectedItems()
                true
            }

            else -> false
        }

        return result
    }

    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        menu.add(0, MI_DELETE, 0, StringIds.delete).setShowAsAction(1)
        menu.add(0, MI_RENAME, 2, StringIds.rename).setShowAsAction(1)
        if (actionItems.isEmpty()) {
            menu.add(0, MI_DETAILS, 6, StringIds.details).setShowAsAction(1)
            menu.add(0, MI_FILTER, 0, StringIds.filter).setShowAsAction(1)
        } else {
            val sm = menu.addSubMenu(0, MI_GROUP_DROP_DOWN, 6, StringIds.details)
            sm.add(0, MI_DETAILS, 0, StringIds.details).setShowAsAction(1)
            sm.add(0, MI_FILTER, 0, StringIds.filter).setShowAsAction(1)
            actionItems.forEach {
                sm.add(0, it.itemId, 0, it.titleResId).setShowAsAction(1)
            }
        }

        menu.add(0, MI_SHOW_ON_MAP, 8, StringIds.show_on_map).setShowAsAction(1)
        menu.add(0, MI_HIDE_FROM_MAP, 10, StringIds.hide_from_map).setShowAsAction(1)
        menu.add(0, MI_COPY, 12, CommonStrings.copy).setShowAsAction(1)
        menu.add(0, MI_EXPORT, 14, StringIds.export).setShowAsAction(1)
        title?.let { actionMode.title = title }

        return true
    }

    override fun onDestroyActionMode(actionMode: ActionMode) {
        // The cast requires the adapter to be a SelectableListAdapter; otherwise it throws.
        val adapter = recyclerView.adapter as SelectableListAdapter<*, *>
        // The adapter is cleared in a runnable posted to the RecyclerView, while the view model is
        // cleared at once.
        recyclerView.post { adapter.clearSelection() }
        listActivity.listViewModel.clearSelection()
    }

    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val vm = listActivity.listViewModel
        menu.findItem(MI_DETAILS)?.isVisible = vm.selectedIds.size == 1
        // Both branches of onCreateActionMode add MI_FILTER, so findItem finds it here.
        menu.findItem(MI_FILTER).isVisible = vm.folderIds.size == 1

        return true
    }

    /**
     * The third argument to menu.add is the order value, so items are sorted 0 to 14, not by these
     * ids.
     */
    companion object {
        private const val MI_DELETE = 1
        private const val MI_COPY = 2
        private const val MI_RENAME = 3
        private const val MI_DETAILS = 4
        private const val MI_FILTER = 5
        private const val MI_SHOW_ON_MAP = 10
        private const val MI_HIDE_FROM_MAP = 11
        private const val MI_EXPORT = 6

        /**
         * This is the only id visible outside this class.
         */
        const val MI_GROUP_DROP_DOWN = 42
    }
}
