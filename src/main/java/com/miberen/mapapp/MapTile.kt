package com.miberen.mapapp

import java.io.File

/**
 * One Web Mercator tile of a layer.
 */
class MapTile(val layer: TiledMapLayer, val x: Long, val y: Long, val zoom: Int) {

    /** The layer's source of tiles. */
    val source: TileSource
        get() = layer.tileSource ?: throw IllegalStateException("layer ${layer.cacheName} has no tile source")

    /** The tile's file in the cache folder [cacheName] (a path). */
    fun localFile(cacheName: String): File? = getFile(File(cacheName))

    fun getFile(dir: File): File? = File(dir, layer.getTilePath(x, y, zoom))

    val key: String
        get() = "${layer.cacheName}/$zoom/$x/$y"

    override fun equals(other: Any?) =
        other is MapTile && other.layer === layer && other.x == x && other.y == y && other.zoom == zoom

    override fun hashCode() = key.hashCode()

    override fun toString() = key
}

/**
 * A job on one tile, run by an executor; it can be aborted before or while it runs.
 */
abstract class TileTask(val tile: MapTile) : Runnable {
    @Volatile
    var isCancelled = false
        private set

    @Volatile
    private var finished = false

    fun abort() {
        isCancelled = true
    }

    fun isFinished() = finished

    /** Marks the start and the end of the work; the end counts as finished. */
    fun setRunning(running: Boolean) {
        if (!running) finished = true
    }

    override fun toString() = "${javaClass.simpleName}($tile)"
}

/**
 * Receives the results of tile loads: bitmaps to cache and the end of each load.
 */
interface FsProvider {
    fun cacheTile(tile: MapTile, cachedTile: CachedTile)

    /** Status: 1 loaded, 2 no file, 3 saved, 4 save failed. */
    fun notifyResult(cb: LoadCallback, status: Int, tile: MapTile)

    fun notifyOutOfMemory(cb: LoadCallback, tile: MapTile)

    fun finishLoading(tile: MapTile)
}

/**
 * Told the result of a tile load.
 */
interface LoadCallback {
    fun onTileResult(status: Int, tile: MapTile)
}
