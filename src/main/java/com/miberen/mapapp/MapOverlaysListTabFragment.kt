/*
 * Shows the overlay manager's user overlays as a checkable list and flips an overlay's visibility
 * when its row is tapped. onCreate takes the overlay manager from the hosting TileMapActivity.
 * onCreateView builds the list with an OverlayAdapter over the manager's userOverlays, and
 * refreshAdapter rebuilds that adapter later. Each row reads its label and check state from the
 * overlay when it is drawn, so after a toggle notifyDataSetChanged is enough to redraw it.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import com.miberen.mapapp.layers.MapLayer
import common.CommonLayouts

/**
 * Lists the user overlays and toggles their visibility on click.
 *
 */
class MapOverlaysListTabFragment : AdapterTabFragment<MapOverlaysListTabFragment.OverlayAdapter>(), AdapterView.OnItemClickListener {

    /**
     * Stays null until onCreate runs; while null, onCreateView returns no view and refreshAdapter
     * does nothing.
     */
    private var overlayStore: OverlayManager? = null
    private lateinit var listView: ListView

    /**
     * Gives an empty label when the store is not set.
     */
    private fun getOverlayLabel(ctx: Context, overlay: MapLayer): String {
        return overlayStore?.getOverlayTitle(ctx, overlay) ?: ""
    }

    /**
     * Puts in a fresh adapter over the store's current userOverlays list. It needs onCreateView to
     * have set listView first. clearChoices drops any checked positions the ListView kept from the
     * old data.
     */
    fun refreshAdapter() {
        val lStore = overlayStore ?: return
        val ctx: Context = requireContext()
        val adapter = OverlayAdapter(ctx, layoutInflater, lStore.userOverlays)
        setAdapter(adapter)
        listView.adapter = adapter
        listView.clearChoices()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the fragment is hosted by any other activity.
        val activity = this.activity as TileMapActivity
        setTileMapActivity(activity)
        overlayStore = getTileMapActivity().getOverlayManager()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val lStore = overlayStore ?: return null
        val ctx: Context = requireContext()
        val view = inflater.inflate(CommonLayouts.list_fragment, container, false)
        listView = view.findViewById(android.R.id.list)

        setAdapter(OverlayAdapter(ctx, inflater, lStore.userOverlays))
        listView.adapter = getAdapter()
        listView.onItemClickListener = this
        listView.emptyView = view.findViewById(android.R.id.empty)

        return view
    }

    /**
     * The change goes through the store rather than the layer itself. isVisible is read before the
     * call, so a visible overlay gives setOverlayVisible(item, false).
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val adapter = getAdapter()
        val item = adapter?.getItem(position)

        if (item != null) {
            overlayStore?.setOverlayVisible(item, !item.isVisible)
            getAdapter()?.notifyDataSetChanged()
        }
    }

    /**
     * The ArrayAdapter gets -1 as its resource because getView always inflates its own row layout.
     */
    inner class OverlayAdapter(context: Context, private val inflater: LayoutInflater, overlays: List<MapLayer>) : ArrayAdapter<MapLayer>(context, -1, overlays) {

        override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {

            val holder: ViewHolder

            val view: View
            // A recycled row carries its ViewHolder in tag, so findViewById runs only when a row
            // is first inflated.
            if (_convertView == null) {
                view = inflater.inflate(Layouts.overlay_list_item, parent, false)
                holder = ViewHolder()
                holder.checkedTextView = view.findViewById(android.R.id.text1)
                view.tag = holder
            } else {
                holder = _convertView.tag as ViewHolder
                view = _convertView
            }

            getItem(position)?.also { overlay ->
                holder.checkedTextView.apply {
                    text = getOverlayLabel(context, overlay)
                    isChecked = overlay.isVisible
                }
            }

            return view
        }
    }


    private class ViewHolder {
        lateinit var checkedTextView: CheckedTextView
    }
}
