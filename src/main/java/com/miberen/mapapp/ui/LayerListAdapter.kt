package com.miberen.mapapp.ui

import android.content.Context
import android.view.LayoutInflater
import android.widget.BaseAdapter
import com.miberen.mapapp.manager.LayerManager

/**
 * The rows of the layer menu: the groups of [items] and, below each open group, its children,
 * each row with its depth. A tap on a group opens or closes it; a tap on a leaf goes to the
 * leaf listener, and when that changes the leaf's check, the leaves of that layer show it and
 * all others are unchecked (one layer of a kind is shown at a time).
 *
 * @param isProVersion whether the app is the pro version (handed on by the menu)
 */
abstract class LayerListAdapter(
    protected val ctx: Context,
    protected val inflater: LayoutInflater,
    private val items: List<Any>,
    val isProVersion: Boolean
) : BaseAdapter() {

    private class Row(val item: Any, val level: Int)

    private val rows = ArrayList<Row>()

    /** Ids of the closed groups. */
    val collapsedIds = HashSet<Long>()

    private var leafClickListener: LayerGroupItem.OnLeafClickListener? = null

    init {
        buildRows()
    }

    fun setOnLeafClickListener(listener: LayerGroupItem.OnLeafClickListener) {
        leafClickListener = listener
    }

    /** Checks the leaves of the layer of [item] and unchecks all others; null unchecks all. */
    fun setSelectedItem(item: LayerLeafItem?) {
        val id = (item?.getData() as? LayerManager.LayerInfo)?.id
        forEachLeaf(items) { it.setChecked(id != null && (it.getData() as? LayerManager.LayerInfo)?.id == id) }
    }

    private fun forEachLeaf(children: List<Any>, action: (LayerLeafItem) -> Unit) {
        for (child in children) {
            if (child is LayerGroupItem) forEachLeaf(child.children, action) else if (child is LayerLeafItem) action(child)
        }
    }

    /** A tap on the row at [position]. */
    fun onItemClick(position: Int) {
        when (val item = getItem(position)) {
            is LayerGroupItem -> if (!collapsedIds.remove(item.id)) collapsedIds.add(item.id)
            is LayerLeafItem -> {
                val wasChecked = item.isChecked
                leafClickListener?.onLeafClicked(item)
                if (item.isChecked != wasChecked) setSelectedItem(if (item.isChecked) item else null)
            }
        }
        notifyDataSetChanged()
    }

    private fun buildRows() {
        rows.clear()
        fun add(children: List<Any>, level: Int) {
            for (child in children) {
                rows.add(Row(child, level))
                if (child is LayerGroupItem && child.id !in collapsedIds) add(child.children, level + 1)
            }
        }
        add(items, 0)
    }

    override fun notifyDataSetChanged() {
        buildRows()
        super.notifyDataSetChanged()
    }

    /** The depth of the row at [position], 0 for the top groups. */
    fun getLevel(position: Int) = rows[position].level

    override fun getCount() = rows.size

    override fun getItem(position: Int): Any = rows[position].item

    override fun getItemId(position: Int) = position.toLong()

    override fun getViewTypeCount() = 2

    override fun getItemViewType(position: Int) = if (getItem(position) is LayerGroupItem) 0 else 1
}
