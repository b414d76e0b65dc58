package com.miberen.mapapp

import app.coords.TileDownloadCallbacks

/**
 * A map made of Web Mercator tiles: where they come from, the zoom levels it has, and where its
 * tiles are kept in the cache folder.
 */
open class TiledMapLayer {

    /** Settings of a layer: the string resource of its copyright notice. */
    open class Config(val resId: Int)

    /** The layer's name in the layer catalogue (for built-in layers, from [nameResId]). */
    var name: String = ""

    /** String resource of the name, -1 if none. */
    var nameResId: Int = -1

    /** The layer's folder in the cache. */
    open var cacheName: String = ""

    /** Extension of the tile files, with its dot. */
    var imgFileExt: String = ".png"

    var minZoomLevel: Int = 0
    var maxZoomLevel: Int = 18
    var tileSize: Int = 256

    /** Drawn over a base map instead of being one. */
    var isOverlay = false
        private set

    fun setOverlay(overlay: Boolean) {
        isOverlay = overlay
    }

    private var source: TileSource? = null

    /**
     * The source of the tiles, made on first use (it may read a capabilities document); while it
     * can't be made, each use tries again.
     */
    val tileSource: TileSource?
        get() = synchronized(this) { source ?: createTileSource().also { source = it } }

    protected open fun createTileSource(): TileSource? = null

    open fun getTileUrl(x: Long, y: Long, zoom: Int): String? = tileSource?.getTileUrl(x, y, zoom)

    /** The tile's file, relative to the cache root. */
    fun getTilePath(x: Long, y: Long, z: Int) = "$cacheName/$z/$x/$y$imgFileExt"

    /** A job of the layer's own that loads the tile; null: it is loaded from the cache folder. */
    open fun createTile(tile: MapTile): BaseTileRenderer? = null

    /** The layer's own tile grid; null: Web Mercator. */
    open fun getProjection(): TileDownloadCallbacks.Projection? = null

    /** A layer whose tiles go with this one's (cached along with them); null if none. */
    open fun getSecondaryLayer(): TiledMapLayer? = null
}
