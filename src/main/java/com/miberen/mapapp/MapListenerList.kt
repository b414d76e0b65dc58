/*
 * Forwards each tick time or map view to every GeoAnimation in listeners, in list order.
 */
package com.miberen.mapapp

class MapListenerList{
	
	val listeners: ArrayList<GeoAnimation> = ArrayList()

	fun dispatchTick(t: Long) {
		for (l in listeners) {
			l.onTick(t)
		}
	}

	fun dispatchMapView(mapView: ScreenTileMapSurfaceView) {
		for (l in listeners) {
			l.applyTo(mapView)
		}
	}
}
