package com.miberen.mapapp.ui

/**
 * A group of the layer menu: its [title], its [id] (under which its collapsed state is kept), its
 * [type] (3: the expandable group of a category) and its children, groups and leaves in the order
 * they are added; groups nest up to [maxBranchLevels] deep.
 */
class LayerGroupItem(val title: String, val id: Long, val type: Int = 0, val maxBranchLevels: Int = 2) {

    /** Told of taps on the leaves (the layers) of the menu. */
    interface OnLeafClickListener {
        fun onLeafClicked(leafItem: LayerLeafItem)
    }

    /** The child groups ([LayerGroupItem]) and leaves ([LayerLeafItem]). */
    val children = ArrayList<Any>()

    fun addChild(group: LayerGroupItem) {
        children.add(group)
    }

    fun addItem(leaf: LayerLeafItem) {
        children.add(leaf)
    }

    fun addChildren(leaves: List<LayerLeafItem>) {
        children.addAll(leaves)
    }

    /** Replaces the leaves by [leaves]; the child groups stay. */
    fun setLeafItems(leaves: List<LayerLeafItem>) {
        children.removeAll { it is LayerLeafItem }
        children.addAll(leaves)
    }
}
