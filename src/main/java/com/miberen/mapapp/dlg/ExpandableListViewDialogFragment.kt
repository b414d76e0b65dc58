/*
 * Shows a two-level list of named groups and their child labels inside an AlertDialog and reports
 * the choice to the hosting activity. The list comes from a Groups parcelable in the fragment
 * arguments. In single-select mode a child click sends that child's RetValue through the callback
 * and dismisses the dialog. In multi-select mode clicks toggle positions in selected, and the OK
 * button reports every stored RetValue. Groups, the adapter and the click handlers share
 * index-aligned lists, so a (group, child) position finds the label and its return value at the
 * same indexes. onCreateDialog must assign dialog before onCreateView runs.
 */
package com.miberen.mapapp.dlg

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import util.ActivityUtils
import app.coords.LogUtil

import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.ResourceIds

/**
 * A dialog to show a 2 level tree like selection of items.
 */
class ExpandableListViewDialogFragment : DialogFragment() {

    /**
     * The hosting activity implements this callback. Single selection goes to onRetValueSelected
     * and multi selection to onRetValuesSelected, and each passes back the action and returnData
     * read from the arguments.
     */
    interface ExpandableListViewDialogFragmentCallback {
        fun onRetValueSelected(action: Int, retVal: RetValue, data: Intent?)
        fun onRetValuesSelected(action: Int, retVals: Array<RetValue>, data: Intent?)
    }


    private lateinit var listview: ExpandableListView
    private var groups: Groups? = null
    private var adapter: GroupListAdapter? = null
    private var action = 0
    private lateinit var dialog: AlertDialog
    private var returnData: Intent? = null
    private var multiSelect: Boolean = false
    private lateinit var okButton: Button
    private var hasBgColor: Boolean = false
    private var bgColor: Int = 0
    /**
     * OK is enabled only while the checked count is at least this value, so 0 leaves OK always
     * enabled.
     */
    private var minSelections = 1
    /**
     * These are the positions chosen in multi-select mode. Set membership relies on
     * GroupAndChildPosition value equality, so clicking a child twice removes it again. Iteration
     * order is not click order.
     */
    private val selected = HashSet<GroupAndChildPosition>()

    class Groups() : Parcelable {

        // Reads the name list and then the bundle, in the same order writeToParcel wrote them. A
        // missing bundle yields an empty Groups. Names come from the written order when it is
        // present and from the unordered bundle keys otherwise. Groups without a children list are
        // skipped.
        private constructor(parcel: Parcel) : this() {
            val order = parcel.createStringArrayList()
            val b = parcel.readBundle(Groups::class.java.classLoader) ?: return

            val set = order ?: b.keySet()

            for (groupName in set) {

                val children = b.getStringArrayList(groupName) ?: continue
                childrenByGroup[groupName] = children

                // This is stored as null when the bundle has no return values for the group.
                val retValues = b.getParcelableArrayList<RetValue>(retValuesKey(groupName))
                retValuesByGroup[groupName] = retValues
            }
        }


        /**
         * Add a new group.
         *
         * @param groupName The name of the group.
         * @param children The group children.
         * @param retValues The associated return values.
         */
        fun addGroup(groupName: String, children: ArrayList<String>, retValues: ArrayList<RetValue>) {
            // A repeated name replaces the children and values, and the linked map keeps the
            // group's first position. buildLists caches its result on the first call, so groups
            // added after that do not appear in the index lists.
            childrenByGroup[groupName] = children
            retValuesByGroup[groupName] = retValues
        }

        // The maps are keyed by group name in insertion order. The nullable lists below are a
        // flattened cache indexed by group position.
        private val childrenByGroup: MutableMap<String, ArrayList<String>> = linkedMapOf()
        private var groupNames: ArrayList<String>? = null
        private var children: ArrayList<ArrayList<String>>? = null
        private val retValuesByGroup: MutableMap<String, ArrayList<RetValue>?> = linkedMapOf()
        private var retValues: ArrayList<ArrayList<RetValue>?>? = null

        // Runs only while groupNames is null. It walks the entries in insertion order, so index i
        // in all three lists belongs to the same group. For example, {A:[a1,a2], B:[b1]} gives
        // groupNames [A,B] and children [[a1,a2],[b1]], with retValues aligned the same way.
        private fun buildLists() {
            if (groupNames == null) {
                val set = childrenByGroup.entries
                val size = set.size
                groupNames = ArrayList(size)
                children = ArrayList(size)
                retValues = ArrayList(size)

                for ((index, entry) in set.withIndex()) {
                    val key = entry.key
                    val children = entry.value

                    groupNames!!.add(index, key)
                    this.children!!.add(index, children)
                    retValues!!.add(index, retValuesByGroup[key])
                }
            }
        }

        // Return values share the bundle with the children lists, so they need a separate key. For
        // example, "Roads" becomes "Roads_retvals".
        private fun retValuesKey(groupName: String): String {
            return "${groupName}_retvals"
        }

        fun getChildren(): List<ArrayList<String>>? {
            buildLists()
            return children
        }

        fun getGroupNames(): List<String>? {
            buildLists()
            return groupNames
        }

        /**
         * Optional return values for each child.
         *
         * @return The return values - may be null.
         */
        fun getRetValues(): ArrayList<ArrayList<RetValue>?>? = retValues

        override fun describeContents(): Int {
            return 0
        }

        // Writes the name list before the bundle because the parcel constructor reads them in that
        // order. The list keeps the group order, which the bundle's key set does not guarantee.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val b = Bundle()
            for ((key, value) in childrenByGroup) {
                b.putStringArrayList(key, value)
                b.putParcelableArrayList(retValuesKey(key), retValuesByGroup[key])
            }
            dest.writeStringList(childrenByGroup.keys.toList())
            dest.writeBundle(b)
        }

        companion object {

            @JvmField
            val CREATOR = object : Parcelable.Creator<Groups> {
                override fun createFromParcel(parcel: Parcel): Groups {
                    return Groups(parcel)
                }

                override fun newArray(i: Int): Array<Groups?> {
                    return arrayOfNulls(i)
                }
            }

            /**
             * Create a new instance from the given map.
             *
             * The provided [List] will be the return value - if you want another value, use the alternate :
             * [Groups.addGroup].
             */
            fun fromMap(map: Map<String, List<String>>): Groups {
                val g = Groups()
                for (entry in map.entries) {
                    // Each child label becomes its own RetValueString, so a selection returns the
                    // label. For example, {"A": ["x","y"]} gets return values
                    // [RetValueString("x"), RetValueString("y")].
                    val list = arrayListOf<RetValue>()
                    for (s in entry.value) {
                        list.add(RetValueString(s))
                    }
                    g.addGroup(entry.key, ArrayList(entry.value), list)
                }
                return g
            }
        }
    }

    /**
     * Equality and hash use both indexes so positions can live in a HashSet. For example, (1,2)
     * hashes to 31*1+2 = 33.
     */
    private class GroupAndChildPosition(val group: Int, val child: Int) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is GroupAndChildPosition) return false

            if (group != other.group) return false
            if (child != other.child) return false

            return true
        }

        override fun hashCode(): Int {
            var result = group
            result = 31 * result + child
            return result
        }

        override fun toString(): String {
            return "GroupAndChildPosition(group=$group, child=$child)"
        }
    }

    /**
     * A common Parcelable base lets string and int values sit in one ArrayList inside the Groups
     * bundle.
     */
    abstract class RetValue : Parcelable

    class RetValueString(val value: String) : RetValue() {

        /**
         * writeToParcel always writes a non-null String, so the !! matches what was written.
         */
        private constructor(parcel: Parcel) : this(parcel.readString()!!) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(value)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RetValueString> {
                override fun createFromParcel(parcel: Parcel): RetValueString {
                    return RetValueString(parcel)
                }

                override fun newArray(size: Int): Array<RetValueString?> {
                    return arrayOfNulls(size)
                }
            }
        }

    }

    class RetValueInt(val value: Int) : RetValue() {

        private constructor(parcel: Parcel) : this(parcel.readInt()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(value)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RetValueInt> {
                override fun createFromParcel(parcel: Parcel): RetValueInt {
                    return RetValueInt(parcel)
                }

                override fun newArray(size: Int): Array<RetValueInt?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * The adapter copies its lists from groups when it is constructed, so groups must be set
     * first; onCreateDialog does that before calling here. The choice mode starts as single and is
     * switched to multiple later when multiSelect is set.
     */
    private fun createListView(inflater: LayoutInflater): ExpandableListView {
        adapter = GroupListAdapter(inflater)

        val lv = inflater.inflate(LayoutIds.dlg_expandable_listview, null) as ExpandableListView
        lv.setItemsCanFocus(false)
        lv.choiceMode = ExpandableListView.CHOICE_MODE_SINGLE
        lv.setAdapter(adapter)

        return lv
    }

    private fun setBgColor(bgColor: Int) {
        this.hasBgColor = true
        this.bgColor = bgColor
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This throws only when arguments exist without "groups". With no arguments at all, groups
        // stays null and the adapter reports zero groups.
        if (arguments != null && !arguments!!.containsKey("groups")) {
            throw IllegalArgumentException("No groups given!")
        }

        var title: String? = null
        var okLabel: String = getString(android.R.string.ok)
        if (arguments != null) {
            if (arguments!!.containsKey("returnData")) {
                returnData = arguments!!.getParcelable("returnData")
            }
            if (arguments!!.containsKey("multislct")) {
                multiSelect = arguments!!.getBoolean("multislct")
            }
            if (arguments!!.containsKey("minsels")) {
                minSelections = arguments!!.getInt("minsels")
            }
            if (arguments!!.containsKey("grp0_bg_colot")) {
                setBgColor(arguments!!.getInt("grp0_bg_colot"))
            }
            if (arguments!!.containsKey("action")) {
                action = arguments!!.getInt("action")
            }
            if (arguments!!.containsKey("title")) {
                title = arguments!!.getString("title")
            }
            if (arguments!!.containsKey("bt.pos.txt")) {
                // A null label stored under the key falls back to the system OK text.
                okLabel = arguments!!.getString("bt.pos.txt") ?: getString(android.R.string.ok)
            }

            groups = arguments!!.getParcelable("groups")
        }

        val context = requireActivity()
        val layoutInflater = context.layoutInflater

        listview = createListView(layoutInflater)

        val builder = AlertDialog.Builder(context)
        builder.setView(listview)

        if (title != null) {
            builder.setTitle(title)
        }

        // Every group is expanded so all children are visible at once. With no groups the loop
        // does nothing.
        val groupCount = adapter!!.groupCount
        for (i in 0 until groupCount) {
            listview.expandGroup(i)
        }

        // Returning true marks the click as handled.
        listview.setOnChildClickListener { parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long ->

            if (multiSelect) {
                // ExpandableListView tracks checked state by flat list position, not by (group,
                // child), so the flat position is looked up to toggle it.
                val position = listview.getPositionForView(v)
                val checked = !listview.isItemChecked(position)

                val c = GroupAndChildPosition(groupPosition, childPosition)

                if (checked) selected.add(c) else selected.remove(c)
                listview.setItemChecked(position, checked)

                // okButton is assigned in the show listener, and child clicks can only happen
                // after the dialog is shown.
                okButton.isEnabled = listview.checkedItemCount >= minSelections

            } else {
                // Nothing is sent when the activity is gone or lacks the callback, but the dialog
                // is still dismissed.
                if (ActivityUtils.isActivityAlive(activity) && activity is ExpandableListViewDialogFragmentCallback) {
                    // getRetValues does not build the lists itself; it returns the cache that the
                    // adapter's getGroupNames call filled. The chain yields null when the group
                    // has no return values.
                    val retVal = groups?.getRetValues()?.get(groupPosition)?.get(childPosition)
                    if (retVal != null) {
                        (activity as ExpandableListViewDialogFragmentCallback).onRetValueSelected(action, retVal, returnData)

                    } else {
                        LogUtil.debug("retVal is null !!")
                    }
                }
                dialog.dismiss()
            }

            true
        }

        // The choice mode switches after the adapter is set, and the OK button is added only in
        // this mode.
        if (multiSelect) {
            listview.choiceMode = ExpandableListView.CHOICE_MODE_MULTIPLE

            builder.setPositiveButton(okLabel) { _, _ ->
                if (context is ExpandableListViewDialogFragmentCallback && selected.isNotEmpty()) {
                    val retVals = arrayListOf<RetValue>()
                    for (p in selected) {
                        val retVal = groups?.getRetValues()?.get(p.group)?.get(p.child)
                        if (retVal != null) {
                            retVals.add(retVal)
                        }
                    }
                    (context as ExpandableListViewDialogFragmentCallback).onRetValuesSelected(action, retVals.toTypedArray(), returnData)
                }
            }
        }

        builder.setNegativeButton(android.R.string.cancel, null)

        dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)

        // Dialog buttons exist only once the dialog is shown, so the initial enabled state is set
        // here. For example, with minSelections 1 and nothing checked, OK starts disabled.
        dialog.setOnShowListener {
            okButton = dialog.getButton(Dialog.BUTTON_POSITIVE)
            okButton.isEnabled = listview.checkedItemCount >= minSelections
        }

        return dialog
    }

    /**
     * This relies on dialog already being assigned. DialogFragment calls onCreateDialog while
     * obtaining its layout inflater, which happens before onCreateView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        return v
    }

    /**
     * Row views keep their holder in the view tag, so a recycled row skips findViewById.
     */
    private class ViewHolderChild {
        var textView: TextView? = null
    }

    private class ViewHolderGroup(view: View) {
        val textView: TextView? = view.findViewById(ResourceIds.group_title)
    }

    /**
     * This is an inner class so it can read multiSelect, hasBgColor and bgColor. The group and
     * child lists are captured once when it is constructed.
     */
    inner class GroupListAdapter(private val inflater: LayoutInflater) : BaseExpandableListAdapter() {

        private val groupList = groups?.getGroupNames()
        private val childList = groups?.getChildren()

        override fun getChild(groupPosition: Int, childPosition: Int): String {
            return childList!![groupPosition][childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolderChild
            if (view == null) {
                // multiSelect does not change for the dialog's lifetime, so recycled rows always
                // already have the matching layout.
                view = inflater.inflate(if (multiSelect) LayoutIds.expandable_list_child_multiselect else LayoutIds.expandable_list_child, parent, false)
                holder = ViewHolderChild()
                val textView = view!!.findViewById<View>(android.R.id.text1) as TextView

                holder.textView = textView

                view.tag = holder
            } else {
                holder = view.tag as ViewHolderChild
            }

            val name = childList!![groupPosition][childPosition]

            holder.textView!!.text = name

            return view
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return childList!![groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groupList!![groupPosition]
        }

        override fun getGroupCount(): Int {
            return groupList?.size ?: 0
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolderGroup
            if (view == null) {
                view = inflater.inflate(LayoutIds.expandable_list_group, parent, false)

                // The color is applied only when a row is first inflated. Recycled rows keep it,
                // and it applies equally to every group row.
                if (hasBgColor) {
                    view.setBackgroundColor(bgColor)
                }

                holder = ViewHolderGroup(view!!)

                view.setTag(holder)

            } else {
                holder = view.tag as ViewHolderGroup
            }
            val name = this.getGroup(groupPosition)

            holder.textView!!.text = name.toString()

            return view
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(p0: Int, p1: Int): Boolean {
            return true
        }
    }

    companion object

}
