package com.miberen.mapapp.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * The row of a list whose items can be selected: a selected row is activated.
 */
abstract class SelectableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setItemSelected(selected: Boolean) {
        itemView.isActivated = selected
        onSelectedChanged(selected)
    }

    /** Shows the row [selected] or not. */
    open fun onSelectedChanged(selected: Boolean) {}
}
