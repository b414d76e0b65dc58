package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.model.BBox84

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

    /** Where the layer has tiles; null for everywhere. */
    open var boundingBox: BBox84? = null

    /** 0 (transparent) to 1 (opaque). */
    var opacity = 1f
        private set

    /** Whether the map is shown in grey when the colour is turned down. */
    var percentageMapBlackWhite = true

    fun setOpacity(value: Float) {
        opacity = value
    }

    open fun getTileLayerConfig(ctx: Context): Config? = null

    /** What the map shows along with the layer: copyright, legend, documents. */
    open fun getOverlayItems(ctx: Context): List<Any>? = null
}
