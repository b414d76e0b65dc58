package com.miberen.mapapp.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of a [com.miberen.mapapp.SelectableListAdapter]; it is told its selection state each time
 * it is bound.
 */
open class SelectableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Shows whether the row is selected: the row view is marked activated (its background
     * highlights it), then [onSelectedChanged] lets rows restyle their own views.
     */
    open fun setItemSelected(selected: Boolean) {
        itemView.isActivated = selected
        onSelectedChanged(selected)
    }

    /** Shows the row [selected] or not. */
    open fun onSelectedChanged(selected: Boolean) {}
}
