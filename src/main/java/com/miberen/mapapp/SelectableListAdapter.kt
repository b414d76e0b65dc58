package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import data.SelectableItem

/**
 * A basic adapter allowing to select one or multiple entries from a RecyclerView.
 *
 * @param context The [Context].
 * @param items The underlying [MutableList] containing the list items.
 * @param listener The [SelectionListener] to receive result callbacks.
 * @param selectedIds The already pre-set list of items to be displayed as selected.
 *
 */
abstract class SelectableListAdapter<T : SelectableItem, VH : SelectableViewHolder>(
    protected val context: Context,
    val items: MutableList<T>,
    private val listener: SelectionListener<T>,
    selectedIds: Set<Long>? = null
) : RecyclerView.Adapter<VH>() {

    enum class SelectionMode {
        /** Long click on an item to enable the selection mode. Taps then select/deselect items. */
        LongCLickToSwitchSelectionMode,

        /** Single tap to select/deselect an item.*/
        SingleClickSelect
    }

    /** The currently selected item ids. */
    private val selectedIds = HashSet<Long>()
    protected val inflater = LayoutInflater.from(context)
    private var selectionActive: Boolean = false
    private var selectionMode = SelectionMode.LongCLickToSwitchSelectionMode
    private var clearOnLongClick = false
    private var exclusive = true

    /** With false, selected rows are not shown as selected (the selection still works). */
    var showSelectionHighlight = true

    init {
        // A non-empty preset selection starts the adapter with selection active, so taps toggle
        // items instead of reaching onItemTapped. Null or empty presets leave it inactive.
        if (!selectedIds.isNullOrEmpty()) {
            this.selectedIds.addAll(selectedIds)
            selectionActive = true
        }
    }

    /**
     * Sets up the click/long click handlers of an item view depending on the selection mode.
     */
    private fun setupClickListeners(v: View, id: Long, position: Int) {
        when (selectionMode) {
            SelectionMode.LongCLickToSwitchSelectionMode -> setupLongClickSelect(v, id, position)
            SelectionMode.SingleClickSelect -> setupSingleClick(v, id, position)
        }
    }

    private fun setupLongClickSelect(v: View, id: Long, position: Int) {
        val item = items[position]
        v.setOnClickListener {
            toggleSelection(v, item, position)
        }
        v.setOnLongClickListener {
            // A long click only starts a selection. Once selection is active it returns false and
            // leaves the event unconsumed.
            if (!selectionActive) {
                if (!selectedIds.contains(id)) {
                    // With clearOnLongClick set, earlier ids are dropped and every row is rebound,
                    // so the pressed item becomes the only selected one.
                    if (clearOnLongClick) {
                        selectedIds.clear()
                        notifyDataSetChanged()
                    }
                    selectedIds.add(id)
                    updateSelectionState(position)
                    listener.onSelectionChanged(selectedIds, item)
                }
                return@setOnLongClickListener true
            }
            return@setOnLongClickListener false
        }
    }

    private fun setupSingleClick(v: View, id: Long, position: Int) {
        val item = items[position]
        v.setOnClickListener {
            toggleSingleSelection(v, item, position)
        }
    }

    override fun getItemCount() = items.size

    private fun updateSelectionState(position: Int) {
        // Selection is active exactly while at least one id is selected. Removing the last id ends
        // it, and the next tap goes to onItemTapped again.
        val newSelectionState = selectedIds.isNotEmpty()
        if (newSelectionState != selectionActive) {
            selectionActive = newSelectionState
            notifyItemChanged(position)
        }
    }

    /**
     * Result order follows ls, not list order. An id with no matching item adds nothing, and
     * duplicate item ids each add their index. The cost is ids times items.
     */
    private fun indexesOf(ls: Array<Long>): List<Int> {
        val indexes = mutableListOf<Int>()
        ls.forEach { id ->
            items.forEachIndexed { itemIndex, item ->
                if (item.id == id) indexes.add(itemIndex)
            }
        }
        return indexes
    }

    private fun itemsWithIds(ids: Collection<Long>): List<T> {
        val result = mutableListOf<T>()
        items.forEach { item ->
            if (ids.contains(item.id)) {
                result.add(item)
            }
        }
        return result
    }

    private fun toggleSelection(v: View, item: T, position: Int) {
        val id = item.id
        if (selectionActive) {
            // The view's checked state is set at once, so the tap shows before the rebind from
            // notifyItemChanged.
            val isChecked = !selectedIds.contains(id)
            (v as? Checkable)?.isChecked = isChecked
            if (isChecked) {
                selectedIds.add(id)
            } else {
                selectedIds.remove(id)
                // Only a removal can end the selection. Adding cannot, because selection is
                // already active in this branch.
                updateSelectionState(position)
            }

            notifyItemChanged(position)
            listener.onSelectionChanged(selectedIds, item)
        } else {
            listener.onItemTapped(id)
        }
    }

    private fun toggleSingleSelection(v: View, item: T, position: Int) {
        val id = item.id
        val isChecked = !selectedIds.contains(id)
        (v as? Checkable)?.isChecked = isChecked
        if (isChecked) {
            // When exclusive is false, the rows of all earlier selected ids are rebound and the
            // set is emptied, so the tapped item ends up the only selection.
            if (!exclusive) {
                // Indexes are looked up before clear(), while the old ids are still known.
                for (i in indexesOf(selectedIds.toTypedArray())) {
                    // force update (reset state)
                    notifyItemChanged(i)
                }
                selectedIds.clear()
            }
            selectedIds.add(id)
        } else {
            selectedIds.remove(id)
        }
        notifyItemChanged(position)
        listener.onSelectionChanged(selectedIds, item)
    }

    /**
     * Set the default selection mode to be used for this list.
     *
     * @param selMode Either [SelectionMode.LongCLickToSwitchSelectionMode] or [SelectionMode.SingleClickSelect]
     */
    fun setSelectionMode(selMode: SelectionMode) {
        // Single-click mode keeps selection active. Switching back to long-click mode does not
        // reset this flag.
        if (selMode == SelectionMode.SingleClickSelect) {
            selectionActive = true
        }
        selectionMode = selMode
    }

    /** Clear the entire selection (does not clear the underlying list elements!) */
    fun clearSelection() {
        selectionActive = false
        // Rows are found and refreshed before the set is cleared, since afterwards their ids are
        // gone.
        for (i in indexesOf(selectedIds.toTypedArray())) {
            // force update (reset state)
            notifyItemChanged(i)
        }
        selectedIds.clear()
    }

    /** Selects the items with the given [ids] (in addition to those selected). */
    fun selectIds(ids: List<Long>) {
        selectedIds.addAll(ids)
        selectionActive = selectedIds.isNotEmpty()
        for (i in indexesOf(ids.toTypedArray())) {
            notifyItemChanged(i)
        }
        listener.onSelectionChanged(selectedIds, null)
    }

    /** Return a set of all selected IDs */
    fun getSelectedIds() = selectedIds

    /** Return a list of selected items */
    fun getSelectedItems() = itemsWithIds(selectedIds)

    /** Bind the selection state to the [SelectableViewHolder] and [SelectableImageView] (if any) */
    protected fun bindSelection(
        holder: SelectableViewHolder,
        id: Long,
        position: Int,
        selectableImageView: SelectableImageView?
    ) {
        val isItemChecked = selectedIds.contains(id)
        val iv = holder.itemView
        (iv as? Checkable)?.isChecked = isItemChecked
        holder.setItemSelected(isItemChecked && showSelectionHighlight)
        selectableImageView?.setChecked(isItemChecked)
        // The image view toggles by the same mode rules as the row unless the listener intercepts.
        // In long-click mode with no active selection this ends in onItemTapped.
        selectableImageView?.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            val item = items[pos]
            if (!listener.shouldInterceptSelect(item)) {
                when (selectionMode) {
                    SelectionMode.LongCLickToSwitchSelectionMode -> toggleSelection(iv, item, pos)
                    SelectionMode.SingleClickSelect -> toggleSingleSelection(iv, item, pos)
                }
            }
        }
        // click listeners need to be after setting the selection since they depend on the selection state
        setupClickListeners(iv, id, position)
    }

    /** Remove the items with the given IDs from the list and notify any listeners after the update is done. */
    fun removeByIds(ids: Array<Long>) {
        // remove from the highest index down so the remaining indexes stay valid
        for (i in indexesOf(ids).sortedDescending()) {
            items.removeAt(i)
            notifyItemRemoved(i)
        }

        // Removed ids also leave the selection, so the selection never holds ids that are no
        // longer in the list.
        selectedIds.removeAll(ids.toSet())

        // The item is null because the change comes from a bulk removal rather than from one item.
        listener.onSelectionChanged(selectedIds, null)
    }

    /**
     * Sets [exclusive]. If set to `false`, selecting an item in [SelectionMode.SingleClickSelect] mode
     * deselects all other items.
     */
    fun setExclusive(d: Boolean) {
        exclusive = d
    }

    /**
     * Callbacks for taps and selection changes. The set passed to onSelectionChanged is the
     * adapter's own set.
     */
    interface SelectionListener<T> {

        /** Called when a list item was tapped while the selection mode is not active */
        fun onItemTapped(id: Long)

        /** Called when the selection changes */
        fun onSelectionChanged(selectedIds: Set<Long>, item: T?)

        /** Implement to let the UI do something else and skip standard select actions */
        fun shouldInterceptSelect(item: T): Boolean
    }
}
