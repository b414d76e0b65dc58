/*
 * Backs an expandable list in which each group is a CategorizedSearchResults and its children are
 * that group's SearchResult entries. Child rows are inflated once and then reused, with a
 * ViewHolder kept in the row's tag. The row's favorite button sends clicks to onClick, which adds
 * or removes a waypoint through WayPointManager. onClick records each inserted id in pointIds so
 * the waypoint can be deleted later, and records the result in selected, which getChildView reads
 * to decide whether the button is enabled. The "more" view opens a StringMapDialog built from the
 * result's string map.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.coords.DialogHelper
import app.coords.DistanceFormatter
import app.coords.UnitFormatter
import android.text.Html
import app.dialog.StringMapDialog
import data.WayPointManager
import com.miberen.mapapp.search.SearchResult
import org.apache.commons.lang3.StringUtils

/**
 * An Adapter class for displaying the search results in a expandable list view.
 * Can also handle "favorize" clicks and more details.
 */
class SearchResultAdapter(
    fragAct: FragmentActivity, private val inflater: LayoutInflater,
    private val searchResults: ArrayList<CategorizedSearchResults>,
    private val coordStringProvider: CoordinateFormatter,
    private val unlimited: Boolean) : BaseExpandableListAdapter(), View.OnClickListener {

    /**
     * Holds the row's child views so that a reused row can be bound again without further
     * findViewById lookups.
     */
    private class ViewHolder {
        lateinit var tvLabel: TextView
        lateinit var tvDesc: TextView
        lateinit var tvDetails: TextView
        lateinit var tvCoords: TextView
        lateinit var tvProvider: TextView
        lateinit var tvDistance: TextView
        lateinit var btFavorite: ImageButton
        lateinit var tvMore: TextView
    }

    private val waypointStore = WayPointManager.getInstance(fragAct)
    /**
     * Results added as favorites through this adapter, held only in this list. onClick and
     * getChildView both read it.
     */
    private val selected = ArrayList<SearchResult>()
    /**
     * Waypoint id returned by insertWayPoint for each favorited result, kept so the removal branch
     * of onClick can delete the same row.
     */
    private val pointIds = HashMap<SearchResult, Long?>()
    private val distanceFormatter = DistanceFormatter()
    private val activity: FragmentActivity = fragAct

    override fun getChild(groupPosition: Int, childPosition: Int): SearchResult {
        return searchResults[groupPosition].results[childPosition]
    }

    /**
     * hasStableIds returns true, so these ids come straight from each result's own id rather than
     * from its position.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return searchResults[groupPosition].results[childPosition].id
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        var retView = convertView

        val holder: ViewHolder
        // Only a newly inflated row gets the holder and the click listener. A reused row keeps
        // both, and the button's tag is reset on every bind so the single listener always sees the
        // current item.
        if (retView == null) {
            retView = inflater.inflate(LayoutIds.searchResultChild, parent, false)

            holder = ViewHolder()

            holder.tvLabel = retView.findViewById(ResourceIds.tvLabel)
            holder.tvDesc = retView.findViewById(ResourceIds.tvDesc)
            holder.tvDetails = retView.findViewById(ResourceIds.tvDetails)
            holder.tvCoords = retView.findViewById(ResourceIds.tvCoords)
            holder.tvProvider = retView.findViewById(ResourceIds.tvProvider)
            holder.tvDistance = retView.findViewById(ResourceIds.tvDistance)
            holder.btFavorite = retView.findViewById(ResourceIds.btFavorite)
            holder.tvMore = retView.findViewById(ResourceIds.tvMore)

            holder.btFavorite.setOnClickListener(this)

            retView.setTag(holder)
        } else {
            holder = retView.tag as ViewHolder
        }

        // A reused row still shows the previous item's values, so every view below is either set
        // or hidden on each bind.
        val item = getChild(groupPosition, childPosition)
        holder.tvLabel.text = item.title

        val coordsStr = coordStringProvider.formatCoords(item.latitude, item.longitude)
        holder.tvCoords.text = coordsStr

        var showDesc = false
        val desc = item.description
        // A null description or one made only of whitespace hides the view.
        if (desc != null && !StringUtils.isBlank(desc)) {
            showDesc = true
        }
        holder.tvDesc.visibility = if (showDesc) View.VISIBLE else View.GONE
        if (showDesc) {
            holder.tvDesc.text = desc
        }
        val provider = item.providerName
        if (StringUtils.isBlank(provider)) {
            holder.tvProvider.visibility = View.GONE
        } else {
            holder.tvProvider.text = provider
            holder.tvProvider.visibility = View.VISIBLE
        }

        // onClick reads the item back from this tag. The button is enabled only for results of
        // type 0 that are not yet in selected.
        holder.btFavorite.tag = item
        holder.btFavorite.isEnabled = item.type == 0 && !selected.contains(item)

        if (item.hasDistance) {
            // The row shows the string resource, then ": ", then the distance formatted for the
            // activity.
            val distText = StringBuilder(activity.getString(StringIds.distance)).append(": ")
                .append(
                    UnitFormatter.formatDistanceDefault(item.distance.toDouble(), distanceFormatter)
                        .format(activity)
                ).toString()
            holder.tvDistance.text = distText
            holder.tvDistance.visibility = View.VISIBLE
        } else {
            holder.tvDistance.visibility = View.GONE
        }

        val details = item.details
        if (details != null && !StringUtils.isBlank(details)) {
            // Details are treated as HTML markup, not as plain text.
            holder.tvDetails.text = Html.fromHtml(details)
            holder.tvDetails.visibility = View.VISIBLE
        } else {
            holder.tvDetails.visibility = View.GONE
        }

        if (item.stringMap.isNotEmpty()) {
            holder.tvMore.visibility = View.VISIBLE
            // The listener is set again on every bind so the lambda captures the item now shown in
            // this row.
            holder.tvMore.setOnClickListener { v -> showDetails(this, item, v) }
        } else {
            holder.tvMore.visibility = View.GONE
        }

        return retView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return searchResults[groupPosition].results.size
    }

    override fun getGroup(groupPosition: Int): CategorizedSearchResults {
        return searchResults[groupPosition]
    }

    override fun getGroupCount(): Int {
        return searchResults.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        // Group ids are offset by 1000, so group 2 gets id 1002.
        return (groupPosition + 1000).toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // A new group view is inflated on every call, and convertView is never reused.
        val retView = inflater.inflate(LayoutIds.searchResultGroup, parent, false)

        val tvText = retView.findViewById<TextView>(ResourceIds.tvGroupLabel)
        tvText.text = searchResults[groupPosition].getDisplayName(activity)

        return retView
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Switches the clicked result between favorited and not favorited, depending on whether it is
     * already in selected.
     */
    override fun onClick(v: View) {
        val ctx = activity.applicationContext
        val item = v.tag as SearchResult
        if (!selected.contains(item)) {
            // without unlimited access only a limited number of waypoints may be stored
            if (!unlimited && waypointStore.countWayPoints() >= 10L) {
                CacheDirProvider.showLimitReachedDialog(activity)
                return
            }
            // This line is reached only if access is unlimited or fewer than 10 waypoints are
            // stored. With 9 stored the insert goes ahead, and with 10 the dialog above is shown
            // instead.
            selected.add(item)
            val id =
                waypointStore.insertWayPoint(CacheDirProvider.toWayPoint(ctx, item)!!, true)
            pointIds[item] = id
            val msg = ctx.getString(StringIds.addedToFavorites, item.title)
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            v.isEnabled = false
        } else {
            selected.remove(item)
            val id = pointIds[item]
            // The !! throws if no id was recorded for this result in pointIds.
            waypointStore.deleteWayPoint(id!!)
            val msg = ctx.getString(StringIds.removedFromFavorites, item.title)
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            v.isEnabled = true
        }
    }

    companion object {
        /**
         * Passes the result's string map to the dialog as a serializable argument under the key
         * "stringMap", then shows the dialog on the adapter's activity.
         */
        private fun showDetails(
            adapter: SearchResultAdapter,
            searchResult: SearchResult,
            anchor: View
        ) {
            val dlg = StringMapDialog()
            val args = Bundle()
            args.putSerializable("stringMap", searchResult.stringMap)
            dlg.arguments = args
            DialogHelper.showDialogFragment(adapter.activity, dlg)
        }
    }
}
