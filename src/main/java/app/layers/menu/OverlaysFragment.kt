/*
 * Lists overlays that fit the current base map layer. The active overlays are kept only when their
 * srid and tile size match the layer's. The "all" group comes from a query keyed by the layer's
 * id. Clicking a leaf toggles that overlay on the map, checks the leaf by the result and refreshes
 * the parent's clear button. `buildItems` stores the base layer and its srid, and `updateSubtitle`
 * later reads them to show the layer name, attribution and, for srids other than 3857, the EPSG
 * code.
 */
package app.layers.menu

import android.content.Context
import android.view.View
import com.miberen.mapapp.ResourceIdsF
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.ui.LayerGroupItem
import com.miberen.mapapp.ui.LayerLeafItem
import com.miberen.mapapp.ui.LayerListAdapter

abstract class OverlaysFragment : BaseLayerListFragment("scroll_pos_overlays2", "collapsed_overlays2"),
    LayerGroupItem.OnLeafClickListener {

    private var showSrs = false
    private var layer: TiledMapLayer? = null
    /**
     * Srid of the current base layer; 3857 when there is no layer.
     */
    private var srid = 3857

    /**
     * Id of the map's tiled overlay, or -1 when there is none.
     */
    private var selectedLayerId = -1L

    private fun buildSubtitle(ctx: Context): String {
        // Returns "" with no layer. A layer named "Topo" with attribution "OSM" gives "Topo, OSM";
        // a null or blank attribution gives just the name.
        val layer = layer ?: return ""
        val crs = layer.name
        val attr = layer.getAttribution(ctx)

        return if (attr?.isBlank() == false) {
            "$crs, $attr"
        } else {
            crs
        }
    }

    protected fun setShowSrs(value: Boolean) {
        showSrs = value
    }

    /**
     * Unchecks every row, e.g. after the parent clears all overlays; does nothing when there is no
     * adapter.
     */
    fun clearSelection() {
        getLayerListAdapter()?.apply {
            setSelectedItem(null)
            notifyDataSetChanged()
        }
    }

    override fun createLeafItem(layerInfo: LayerManager.LayerInfo): LayerLeafItem {
        val item = LayerLeafItem(layerInfo)
        // With selection 12, only the leaf with id 12 is checked; at -1 the leaves keep their
        // default state.
        if (selectedLayerId != -1L) {
            item.setChecked(layerInfo.id == selectedLayerId)
        }
        return item
    }

    override fun buildItems(ctx: Context, isProVersion: Boolean): LayerListAdapter {
        val items = ArrayList<Any>()
        val mapView = getMapActivity().mapView

        // True only when a map view exists and its `isRestricted()` returns false.
        val hideRestricted = mapView != null && !mapView.isRestricted()

        selectedLayerId = mapView?.tiledOverlay?.getLayerId() ?: -1L

        val layerManager = LayerManager.getInstance(ctx)

        // Stored for `buildSubtitle`; the local copy lets the lines below read a stable value.
        layer = mapView?.layer
        val layer = layer
        srid = layer?.srid ?: 3857
        val tileWidthPx = layer?.tileSize ?: 256

        // Only ever turns `showSrs` on; turning it off is left to `setShowSrs`.
        if (srid != 3857) {
            showSrs = true
        }

        val overlayInfos = layerManager.getActiveOverlays(hideRestricted)
        val activeLayers = ArrayList<LayerManager.LayerInfo>()
        for (info in overlayInfos) {
            // With a base layer at srid 3857 and 256 px tiles, an active overlay with 512 px tiles
            // is left out.
            if (info.srid == srid && info.tileSize == tileWidthPx) {
                activeLayers.add(info)
            }
        }
        val activeList = activeLayers.toList()

        val activeItems = createExtraItems(ctx, activeList)
        if (activeItems.isNotEmpty()) {
            items.addAll(activeItems)
        }

        if (activeList.isNotEmpty()) {
            val activeGroup = LayerGroupItem(ctx.getString(ResourceIdsF.activeLayers), TYPE_ACTIVE_LAYERS)
            for (layerInfo in activeList) {
                activeGroup.addItem(createLeafItem(layerInfo))
            }
            items.add(activeGroup)
        }

        // Keyed by the base layer's id, or null without a layer; this list is not filtered by srid
        // or tile size.
        val allOverlays = layerManager.getOverlays(hideRestricted, true, layer?.getLayerId())
        if (allOverlays.isNotEmpty()) {
            val allGroup = LayerGroupItem(ctx.getString(ResourceIdsF.allLayers), TYPE_ALL_LAYERS)
            for (layerInfo in allOverlays) {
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
        // The leaf's checked state follows what `toggleOverlay` returns.
        leafItem.setChecked(getMapActivity().toggleOverlay(layerInfo))
        (parentFragment as MultilevelLayerToggleFragment).updateClearButton()
    }

    override fun updateSubtitle() {
        if (showSrs) {
            // Returns without touching the view when the fragment has no context.
            val ctx = context ?: return
            var text = getString(ResourceIdsF.overlaysForMapLayer, buildSubtitle(ctx))
            // For srid 31468, a second line ending in "EPSG:31468" is appended.
            if (srid != 3857) {
                text += "\n(" + getString(ResourceIdsF.projection) + " EPSG:" + srid + ")"
            }
            getSubtitleView().text = text
            getSubtitleView().visibility = View.VISIBLE
        } else {
            getSubtitleView().visibility = View.GONE
        }
    }

    companion object {
        private const val TYPE_ACTIVE_LAYERS: Long = 200
        private const val TYPE_ALL_LAYERS: Long = 201
    }
}
