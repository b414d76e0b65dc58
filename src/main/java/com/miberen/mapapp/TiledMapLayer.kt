package com.miberen.mapapp

import android.content.Context
import app.capabilities.BboxCalculator
import app.capabilities.WmsLayerId
import app.tiles.TileSourceInfo
import com.miberen.mapapp.model.BBox84
import java.io.File
import app.coords.TileDownloadCallbacks

/**
 * A map made of Web Mercator tiles: where they come from, the zoom levels it has, and where its
 * tiles are kept in the cache folder.
 */
open class TiledMapLayer {

    /** Settings of a layer: the string resource of its copyright notice. */
    open class Config(val resId: Int)

    /**
     * How a layer the user adds (a WMS service, a folder of tiles, a local map file) is set up:
     * [path] is where its tiles come from (the service url, the folder or the file), [label] its
     * name, [localCacheName] its folder in the cache and [cacheFolder] the folder of its tiles when
     * they are not in the app's cache; [isUserLayer]: added by the user, not built in.
     */
    open class InitConfig(
        val path: String?,
        val label: String,
        val localCacheName: String?,
        val cacheFolder: String?,
        val minZoom: Int,
        val maxZoom: Int,
        val tileSize: Int,
        val isUserLayer: Boolean,
        val cacheEnabled: Boolean
    ) {
        /** Extension of the tile files, with its dot. */
        var imgFileExt: String = ".png"
    }

    private var catalogueId = -1L

    /** The layer's id in the layer catalogue (LayerManager), -1 for a layer not in it. */
    fun getLayerId() = catalogueId

    fun setLayerId(id: Long) {
        catalogueId = id
    }

    /** The layer's name in the layer catalogue (for built-in layers, from [nameResId]). */
    var name: String = ""

    /** String resource of the name, -1 if none. */
    var nameResId: Int = -1

    /** The layer's folder in the cache. */
    open var cacheName: String = ""

    /** Extension of the tile files, with its dot. */
    var imgFileExt: String = ".png"

    /** Where the layer has tiles; null for everywhere. */
    open var boundingBox: BBox84? = null

    /** EPSG code of the tiles' coordinate system. */
    var srid = 3857

    private var attribution: String? = null

    /** The copyright notice shown with the layer. */
    fun setAttribution(text: String?) {
        attribution = text
    }

    /** The copyright notice shown with the layer, null for none. */
    open fun getAttribution(ctx: Context): String? = attribution

    /** Tiles only from local files, never downloaded. */
    var offlineOnly = false

    /** The folder of the layer's tiles when they are not in the app's cache folder. */
    var cachePath: String? = null

    /** The tiles are a folder of files of their own. */
    var isLocalCache = false

    /** Tiles may be downloaded. */
    var isNetworkEnabled = true

    /** The cache of downloaded tiles can be used. */
    open val isCacheReady: Boolean
        get() = true

    /** Set up and able to give tiles. */
    var isReady = false
        private set

    fun setReady(ready: Boolean) {
        isReady = ready
    }

    /** The tiles are rendered on the device. */
    var isLocalRendered = false
        private set

    fun setLocalRendered(rendered: Boolean) {
        isLocalRendered = rendered
    }

    private var cacheEnabled = true

    /** Whether the layer's tiles are kept in the cache. */
    open fun isCacheEnabled() = cacheEnabled

    fun setCacheEnabled(enabled: Boolean) {
        cacheEnabled = enabled
    }

    /** Where feature information of the layer's map comes from; null for none. */
    open val tileSourceInfo: TileSourceInfo?
        get() = null

    var minZoomLevel: Int = 0
    var maxZoomLevel: Int = 18
    var tileSize: Int = 256

    /** The zoom level a place is looked at on this layer: 12 (streets), within its zoom levels. */
    fun getDefaultZoom(): Int = 12.coerceIn(minZoomLevel, maxZoomLevel)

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

    /** A second url of the tile, tried when [getTileUrl] fails; null for none. */
    open fun getFallbackTileUrl(x: Long, y: Long, zoom: Int): String? = null

    /** The url the tile is downloaded from, null if it is not downloaded. */
    open fun getTileUrlOrNull(x: Long, y: Long, zoom: Int): String? = getTileUrl(x, y, zoom)

    /**
     * The size (bytes) of one of the layer's tile files on average, for the estimate of a download:
     * compressed map tiles take about 2 bits a pixel.
     */
    open fun averageTileSize(): Int = tileSize * tileSize / 4

    /** The tile's file, relative to the cache root. */
    open fun getTilePath(x: Long, y: Long, z: Int) = "$cacheName/$z/$x/$y$imgFileExt"

    /** Whether the tile lies (partly) in [boundingBox]. */
    fun isTileInBounds(x: Long, y: Long, zoom: Int): Boolean =
        boundingBox?.intersects(BboxCalculator.tileBBox84(x, y, zoom)) ?: true

    /** Whether the cached tile file must be made again. */
    open fun isTileOutdated(ctx: Context, tileSrc: File): Boolean = false

    /** The WMS layers the map shows (for their feature information), null for none. */
    open fun getLayerList(ctx: Context): List<WmsLayerId>? = null

    /** Sets the layer up from [initConfig]; problems are told to [errorReporter]. */
    open fun initLayer(ctx: Context, initConfig: InitConfig, errorReporter: ErrorReporter?) {
        name = initConfig.label
        cacheName = initConfig.localCacheName ?: initConfig.label
        cachePath = initConfig.cacheFolder
        imgFileExt = initConfig.imgFileExt
        minZoomLevel = initConfig.minZoom
        maxZoomLevel = initConfig.maxZoom
        tileSize = initConfig.tileSize
        cacheEnabled = initConfig.cacheEnabled
    }

    /** A job of the layer's own that loads the tile; null: it is loaded from the cache folder. */
    open fun createTile(tile: MapTile): BaseTileRenderer? = null

    /** The layer's own tile grid; null: Web Mercator. */
    open fun getProjection(): TileDownloadCallbacks.Projection? = null

    /** A layer whose tiles go with this one's (cached along with them); null if none. */
    open fun getSecondaryLayer(): TiledMapLayer? = null
}
