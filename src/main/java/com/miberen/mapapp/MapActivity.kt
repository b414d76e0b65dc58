package com.miberen.mapapp

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.manager.LayerManager

/**
 * A screen that shows the map.
 */
abstract class MapActivity : AppCompatActivity() {

    abstract val mapView: ScreenTileMapView2

    /** Shows the layer as the base map and keeps it as the preference "map.layer.id". */
    open fun setMapLayer(layerInfo: LayerManager.LayerInfo) {
        val layer = LayerManager.getInstance(this).getTiledMapLayer(this, layerInfo.id) ?: return
        mapView.layer = layer
        supportActionBar?.subtitle = layerInfo.name
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("map.layer.id", layerInfo.id).apply()
    }
}
