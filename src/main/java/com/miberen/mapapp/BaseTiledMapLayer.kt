package com.miberen.mapapp

import android.content.Context

/**
 * A built-in layer of the app, with the resource id of its name, its cache folder [name], the
 * tile file extension, its highest zoom level and the id of the layer at its source.
 */
abstract class BaseTiledMapLayer(nameResId: Int, name: String, ext: String, maxZoom: Int, layerId: String) :
    TiledMapLayer() {

    init {
        this.nameResId = nameResId
        cacheName = name
        imgFileExt = ext
        maxZoomLevel = maxZoom
    }

    /** 0 (transparent) to 100 (opaque), in percent. */
    var opacity = 100f
        private set

    /** Whether the map is shown in grey when the colour is turned down. */
    var percentageMapBlackWhite = true

    fun setOpacity(value: Float) {
        opacity = value
    }

    open fun getTileLayerConfig(ctx: Context): Config? = null

    override fun getAttribution(ctx: Context): String? =
        getTileLayerConfig(ctx)?.let { ctx.getString(it.resId) } ?: super.getAttribution(ctx)

    /** What the map shows along with the layer: copyright, legend, documents. */
    open fun getOverlayItems(ctx: Context): List<Any>? = null
}
