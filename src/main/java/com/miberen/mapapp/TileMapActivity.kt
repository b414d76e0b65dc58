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

    /** The lists of stored waypoints and routes. */
    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        menu.add(0, R.id.menu_waypoints, 0, R.string.waypoints)
        menu.add(0, R.id.menu_routes, 0, R.string.routes)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean = when (item.itemId) {
        R.id.menu_waypoints -> {
            startActivity(android.content.Intent(this, com.miberen.mapapp.lists.WaypointListActivity::class.java))
            true
        }
        R.id.menu_routes -> {
            startActivity(android.content.Intent(this, com.miberen.mapapp.lists.RouteListActivity::class.java))
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
