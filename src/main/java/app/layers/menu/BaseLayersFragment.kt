/*
 * Builds the base-map layer list for one page of the layer toggle: optional extra items from
 * `createExtraItems`, then an "active" group and an "all" group, with each group added only when
 * it has layers. `buildItems` first stores the map's current layer id in `selectedLayerId`.
 * `createLeafItem` uses that id to check the matching leaf, so it must run after `buildItems` has
 * set it. Clicking a leaf sets that layer on the map activity and, 300 ms later, closes the parent
 * toggle fragment.
 */
package app.layers.menu

import android.content.Context
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.ui.LayerGroupItem
import com.miberen.mapapp.ui.LayerLeafItem
import com.miberen.mapapp.ui.LayerListAdapter

abstract class BaseLayersFragment : BaseLayerListFragment("scroll_pos_maplayers2", "collapsed_maplayers2"),
    LayerGroupItem.OnLeafClickListener {

    /**
     * Id of the layer now shown on the map, or -1 when there is none.
     */
    private var selectedLayerId = -1L

    /**
     * Closes the parent toggle fragment; does nothing when there is no parent or it is of another
     * type.
     */
    private fun notifyParentRefresh() {
        val parent = parentFragment
        if (parent is MultilevelLayerToggleFragment) {
            parent.dismiss()
        }
    }

    override fun createLeafItem(layerInfo: LayerManager.LayerInfo): LayerLeafItem {
        val item = LayerLeafItem(layerInfo)
        // With no selection, leaves keep their default checked state; otherwise only the matching
        // leaf is checked, e.g. selected 7 checks leaf 7 and unchecks leaf 8.
        if (selectedLayerId != -1L) {
            item.setChecked(layerInfo.id == selectedLayerId)
        }
        return item
    }

    override fun buildItems(ctx: Context, isProVersion: Boolean): LayerListAdapter {
        val items = ArrayList<Any>()
        val mapView = getMapActivity().mapView

        // Set before any leaf is built below, so every leaf compares against the current layer.
        selectedLayerId = mapView?.layer?.getLayerId() ?: -1L

        // True only when a map view exists and its `isRestricted()` returns false.
        val hideRestricted = mapView != null && !mapView.isRestricted()

        val layerManager = LayerManager.getInstance(ctx)

        val activeLayers = layerManager.getActiveMapLayers(hideRestricted)

        // Subclass hook; its items always precede the layer groups.
        val activeItems = createExtraItems(ctx, activeLayers)
        if (activeItems.isNotEmpty()) {
            items.addAll(activeItems)
        }

        if (activeLayers.isNotEmpty()) {
            val activeGroup = LayerGroupItem(ctx.getString(ResourceIdsF.activeLayers), TYPE_ACTIVE_LAYERS)
            for (layerInfo in activeLayers) {
                activeGroup.addItem(createLeafItem(layerInfo))
            }
            items.add(activeGroup)
        }

        val allLayers = layerManager.getMapLayers(hideRestricted, true)
        if (allLayers.isNotEmpty()) {
            val allGroup = LayerGroupItem(ctx.getString(ResourceIdsF.allLayers), TYPE_ALL_LAYERS)
            for (layerInfo in allLayers) {
                allGroup.addItem(createLeafItem(layerInfo))
            }
            items.add(allGroup)
        }

        val layerGroupAdapter = createListAdapter(ctx, getHostActivity().layoutInflater, items, isProVersion)
        layerGroupAdapter.setOnLeafClickListener(this)
        return layerGroupAdapter
    }

    override fun onLeafClicked(leafItem: LayerLeafItem) {
        val layerInfo = leafItem.getData() as LayerManager.LayerInfo? ?: return

        getMapActivity().setMapLayer(layerInfo)

        // Delays the close by 300 ms after setting the layer.
        getContentView().postDelayed({ notifyParentRefresh() }, 300)
    }

    companion object {
        private const val TYPE_ACTIVE_LAYERS: Long = 200
        private const val TYPE_ALL_LAYERS: Long = 201
    }
}
