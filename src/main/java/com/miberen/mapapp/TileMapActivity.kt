package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.miberen.mapapp.manager.LayerManager

/**
 * The map screen, the app's start: the toolbar, the map with the base map of the preference
 * "map.layer.id", and the position where the map was left (preferences "map.lat" and "map.lon"
 * in microdegrees, and "map.zoom").
 */
class TileMapActivity : MapActivity() {

    lateinit var toolbar: Toolbar
        private set

    override lateinit var mapView: ScreenTileMapView2
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        mapView = findViewById(R.id.mapView)

        val layers = LayerManager.getInstance(this)
        layers.getLayerInfo(layers.getBaseLayerId())?.let { setMapLayer(it) }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        mapView.setZoomLevel(prefs.getInt("map.zoom", 8))
        mapView.setMapCenter(prefs.getInt("map.lat", 46_800_000) / 1E6, prefs.getInt("map.lon", 8_200_000) / 1E6)
    }

    override fun onStop() {
        val center = mapView.getMapCenter(com.miberen.mapapp.model.AGeoPoint())
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putInt("map.lat", (center.latitude * 1E6).toInt())
            .putInt("map.lon", (center.longitude * 1E6).toInt())
            .putInt("map.zoom", mapView.zoomLevel)
            .apply()
        super.onStop()
    }
}
