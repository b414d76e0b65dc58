package com.miberen.mapapp.ui

/**
 * A layer in the layer menu: its data (a LayerManager.LayerInfo), shown checked while the layer
 * is on the map.
 */
class LayerLeafItem(private val data: Any?) {
    var isChecked = false
        private set

    fun setChecked(checked: Boolean) {
        isChecked = checked
    }

    fun getData() = data
}
