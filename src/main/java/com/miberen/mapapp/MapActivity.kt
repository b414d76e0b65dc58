package com.miberen.mapapp

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.manager.LayerManager

/**
 * A screen that shows the map.
 */
abstract class MapActivity : AppCompatActivity() {

    abstract val mapView: ScreenTileMapView2

    /** The manager of the map's overlays; null before the map is set up. */
    abstract fun getOverlayManager(): OverlayManager?

    /** Shows the layer as the base map and keeps it as the preference "map.layer.id". */
    open fun setMapLayer(layerInfo: LayerManager.LayerInfo) {
        val layer = LayerManager.getInstance(this).getTiledMapLayer(this, layerInfo.id) ?: return
        mapView.layer = layer
        supportActionBar?.subtitle = layerInfo.name
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("map.layer.id", layerInfo.id).apply()
        LayerManager.getInstance(this).setLayerShown(layerInfo.id)
    }

    /**
     * Shows the overlay of [layerInfo] over the base map, or takes it away when it is shown.
     *
     * @return whether it is shown now
     */
    fun toggleOverlay(layerInfo: LayerManager.LayerInfo): Boolean {
        if (mapView.tiledOverlay?.getLayerId() == layerInfo.id) {
            mapView.tiledOverlay = null
            return false
        }
        val overlay = LayerManager.getInstance(this).getTiledMapLayer(this, layerInfo.id) ?: return false
        mapView.tiledOverlay = overlay
        LayerManager.getInstance(this).setLayerShown(layerInfo.id)
        return true
    }

    /** Takes the tiled overlay with the catalogue id [layerId] (-1: any) off the map. */
    fun clearOverlays(layerId: Int) {
        if (layerId == -1 || mapView.tiledOverlay?.getLayerId() == layerId.toLong()) mapView.tiledOverlay = null
    }

    /** Shows the base map with the catalogue id [layerId] (-1: the default one) with no tiled overlay. */
    fun resetLayers(layerId: Int) {
        val layers = LayerManager.getInstance(this)
        if (layerId == -1) PreferenceManager.getDefaultSharedPreferences(this).edit().remove("map.layer.id").commit()
        layers.getLayerInfo(if (layerId == -1) layers.getBaseLayerId() else layerId.toLong())?.let { setMapLayer(it) }
        clearOverlays(-1)
    }
}
