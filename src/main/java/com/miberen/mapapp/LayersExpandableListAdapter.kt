/*
 * Lists map layers grouped by kind for an ExpandableListView. buildGroups runs once from init and
 * fills two parallel lists, groupTitles and childLists, where index i of each describes the same
 * group. Every child list is read back as an ArrayList. The view methods turn each child into a
 * label and show the type icon only for removable layers. Group and child ids are simply their
 * positions.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.miberen.mapapp.layers.MapLayer
import com.miberen.mapapp.manager.LayerManager

/**
 * Extended ExpandableListAdapter to show the layer categories as GROUP items and
 * their layers (and the user overlays) as the according children. The ids of
 * groups and children are their index positions.
 */
open class LayersExpandableListAdapter(
    ctx: Context,
    private val mapView: MapView,
    private val layerSource: OverlayManager?,
    private val inflater: LayoutInflater
) : BaseExpandableListAdapter() {

    /**
     * Labels and layer lookups use the application context rather than the context that was passed
     * in.
     */
    private val appContext = ctx.applicationContext
    private val groupTitles = ArrayList<String>()
    /**
     * Holds one list per group, in the same order as groupTitles.
     */
    private val childLists = ArrayList<Any>()

    /**
     * Returns the same list instance, not a copy, so changes made through it alter what the
     * adapter shows.
     */
    val childLists2: ArrayList<Any>
        get() = childLists

    init {
        buildGroups()
    }

    /**
     * A layer info shows its toString, an overlay gets its title from layerSource, and any other
     * object gets the no-name string.
     */
    private fun childLabel(groupPosition: Int, childPosition: Int): String {
        val obj = getChild(groupPosition, childPosition)
        return when (obj) {
            is LayerManager.LayerInfo -> obj.toString()
            is MapLayer -> layerSource!!.getOverlayTitle(appContext, obj)
            else -> appContext.getString(R.string.no_name)
        }
    }

    /**
     * Only layer infos that are not built in count as removable; overlays never do.
     */
    private fun isChildRemovable(groupPosition: Int, childPosition: Int): Boolean {
        val obj = getChild(groupPosition, childPosition)
        return obj is LayerManager.LayerInfo && !obj.isBuiltIn
    }

    /**
     * Only the first group is always present; each of the others is added only when it has
     * entries, so positions shift. With no filtered layers, for example, the user layers become
     * group 1. Because this is called from init, an override runs before the subclass's own
     * properties are initialized.
     */
    protected open fun buildGroups() {
        val layerManager = LayerManager.get(appContext)
        // When the map has hidden layers, offline layers are left out of both layer-info lookups.
        val showOfflineLayers = !mapView.hasHiddenLayers()
        val builtInLayers = layerManager.getLayerInfos(showOfflineLayers)
        val filteredLayers = layerManager.getLayerInfos(showOfflineLayers, true)
        val userLayers = layerManager.getUserLayers()
        val overlays = layerSource?.userOverlays

        groupTitles.add(appContext.getString(R.string.group_layers))
        childLists.add(builtInLayers)

        if (filteredLayers.size > 0) {
            groupTitles.add(appContext.getString(R.string.group_filtered_layers))
            childLists.add(filteredLayers)
        }

        if (userLayers.size > 0) {
            groupTitles.add(appContext.getString(R.string.group_user_layers))
            childLists.add(userLayers)
        }

        if (overlays != null && !overlays.isEmpty()) {
            groupTitles.add(appContext.getString(R.string.group_overlays))
            childLists.add(overlays)
        }
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        // Throws if a group's list is not an ArrayList or if either position is out of range.
        return (childLists[groupPosition] as ArrayList<*>)[childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                              parent: ViewGroup): View {
        val view: View
        var holder: ViewHolderChild

        if (convertView == null) {
            view = inflater.inflate(R.layout.layer_child, null)
            holder = ViewHolderChild()
            holder.labelView = view.findViewById(android.R.id.text1)
            holder.actionButton = view.findViewById(R.id.ib_layer_action)
            holder.layerTypeIcon = view.findViewById(R.id.iv_layer_type)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolderChild
        }

        val childLabel = childLabel(groupPosition, childPosition)
        holder.labelView.text = childLabel

        val isRemoveable = isChildRemovable(groupPosition, childPosition)
        // The type icon marks removable layers; for all other children it is GONE, so it takes no
        // space.
        holder.layerTypeIcon.visibility = if (isRemoveable) View.VISIBLE else View.GONE

        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return (childLists[groupPosition] as ArrayList<*>).size
    }

    override fun getGroup(groupPosition: Int): Any {
        return groupTitles[groupPosition]
    }

    override fun getGroupCount(): Int {
        return groupTitles.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view: View
        var holder: ViewHolderGroup

        if (convertView == null) {
            view = inflater.inflate(R.layout.layer_group, parent, false)
            holder = ViewHolderGroup()
            holder.titleView = view.findViewById(R.id.tv_group_title)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolderGroup
        }

        holder.titleView.text = getGroup(groupPosition).toString()

        return view
    }

    /**
     * The positional ids stay stable only while the lists remain as built in init.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    class ViewHolderGroup {
        lateinit var titleView: TextView
    }

    class ViewHolderChild {
        lateinit var labelView: CheckedTextView
        lateinit var actionButton: ImageButton
        lateinit var layerTypeIcon: ImageView
    }
}
