package com.miberen.mapapp.ui

import android.content.Context
import android.widget.ArrayAdapter
import com.miberen.mapapp.model.MapItem

/**
 * Lists items (e.g. folders) by name in a [layoutResId] row with a text1 view; an item's id is its
 * [MapItem.id].
 */
class WayPointArrayAdapter(ctx: Context, items: List<MapItem>, layoutResId: Int) :
    ArrayAdapter<MapItem>(ctx, layoutResId, android.R.id.text1, items) {

    override fun getItemId(position: Int): Long = getItem(position)?.id ?: -1L

    override fun hasStableIds(): Boolean = true
}
