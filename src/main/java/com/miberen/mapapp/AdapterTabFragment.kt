package com.miberen.mapapp

import android.widget.ListAdapter
import androidx.fragment.app.Fragment

/**
 * A tab of the map screen's menus that lists its items through an adapter of type [A].
 */
abstract class AdapterTabFragment<A : ListAdapter> : Fragment() {
    private lateinit var tileMapActivity: TileMapActivity
    private var adapter: A? = null

    fun setTileMapActivity(activity: TileMapActivity) {
        tileMapActivity = activity
    }

    fun getTileMapActivity() = tileMapActivity

    fun setAdapter(adapter: A) {
        this.adapter = adapter
    }

    fun getAdapter(): A? = adapter
}
