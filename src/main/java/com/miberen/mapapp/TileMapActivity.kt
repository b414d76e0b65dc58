package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.miberen.mapapp.manager.LayerManager
import routeinfo.RouteSummary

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

    private val routeController = RouteController(this)

    /** The route being followed, drawn over the map. */
    private var navigationLayer: RouteLayer? = null

    /** Controls the route calculation on this map. */
    fun getRouteController(): RouteController? = routeController

    /** While a route is calculated, its sheet takes the place of the toolbar. */
    fun enterRoutingMode() {
        supportActionBar?.hide()
    }

    fun exitRoutingMode() {
        supportActionBar?.show()
    }

    /** Starts following the route of [summary]: shows it on the map, which is fitted to it. */
    fun startNavigation(summary: RouteSummary) {
        val layer = navigationLayer ?: RouteLayer.create(this).also {
            navigationLayer = it
            mapView.addOverlay(it)
        }
        layer.setRoutes(listOf(summary.route))
        mapView.setZoomLevel(mapView.getZoomLevelForBBox(summary.getBBox()))
        mapView.setMapCenter(summary.getBBox().getCenter())
        mapView.invalidateMap()
    }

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
