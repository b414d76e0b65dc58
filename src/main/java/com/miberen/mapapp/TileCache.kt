package com.miberen.mapapp

import android.content.Context
import android.os.SystemClock
import android.util.LruCache
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The tiles of a map view: bitmaps kept in memory, loaded from the cache folder, and downloaded
 * into it first when they are not there. A tile that fails is kept as failed, shown as such, and
 * tried again once [RETRY_SECONDS] have passed. [onTileReady] is called from the loading threads
 * whenever a tile arrives or fails.
 */
class TileCache(private val ctx: Context, private val onTileReady: () -> Unit) :
    FsProvider, LoadCallback, TileDownloadTask.TileDownloadListener {

    private val root = CacheDirProvider.getCacheRoot(ctx)

    private val memory = object : LruCache<String, CachedTile>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: CachedTile) = value.bitmap?.byteCount ?: 1
    }

    private val pending = HashMap<String, MtFutureTask>()

    private val executor: ExecutorService = Executors.newFixedThreadPool(4)

    /** Tiles loaded and tiles failed so far. */
    @Volatile
    var loadedCount = 0
        private set

    @Volatile
    var failedCount = 0
        private set

    /** The tile if it is in memory (possibly as failed); a missing or stale one is requested. */
    fun get(tile: MapTile): CachedTile? {
        val cached = memory[tile.key]
        if (cached == null || cached.status != CachedTile.TileStatus.Ok && now() - cached.stamp >= RETRY_SECONDS) {
            request(tile)
        }
        return cached
    }

    private fun request(tile: MapTile) = synchronized(pending) {
        if (tile.key in pending) return
        val file = tile.getFile(root)
        val task: TileTask = tile.layer.createTile(tile)?.also { it.render(this, this) }
            ?: if (file?.exists() == true) FileTileLoader(tile, file).also { it.render(this, this) }
            else FetchTask(tile)
        val future = MtFutureTask(task)
        pending[tile.key] = future
        executor.execute(future)
    }

    /** Gets a missing tile into the cache folder: from the source's own saver, or by download. */
    private inner class FetchTask(tile: MapTile) : TileTask(tile) {
        override fun run() {
            try {
                val saver = tile.layer.tileSource?.createTileSaver(ctx)
                val file = tile.getFile(root)
                if (saver != null && file != null) {
                    file.parentFile?.mkdirs()
                    TileDownloadTask2(ctx, this@TileCache, tile, file, this@TileCache).run()
                } else {
                    TileDownloadTask(tile, root, this@TileCache).run()
                    finishLoading(tile)
                }
            } finally {
                setRunning(false)
            }
        }
    }

    override fun onTileDownloaded(tile: MapTile, sizeBytes: Int, dirsCreated: Int) = load(tile)

    override fun onTileFailed(tile: MapTile) = fail(tile, CachedTile.TileStatus.Error_Retrieve)

    override fun onTileResult(status: Int, tile: MapTile) {
        when (status) {
            3 -> load(tile)
            2, 4 -> fail(tile, CachedTile.TileStatus.Error_Retrieve)
            // a file that decodes to nothing is broken: it goes, and the tile is fetched again
            1 -> if (memory[tile.key]?.status != CachedTile.TileStatus.Ok) {
                tile.getFile(root)?.delete()
                fail(tile, CachedTile.TileStatus.Error_LoadBitmap)
            }
        }
    }

    /** Loads the downloaded file of the tile on the current (loading) thread. */
    private fun load(tile: MapTile) {
        FileTileLoader(tile, tile.getFile(root)).also { it.render(this, this) }.run()
    }

    private fun fail(tile: MapTile, status: CachedTile.TileStatus) {
        memory.put(tile.key, CachedTile(status).apply { stamp = now() })
        synchronized(this) { failedCount++ }
        onTileReady()
    }

    override fun cacheTile(tile: MapTile, cachedTile: CachedTile) {
        memory.put(tile.key, cachedTile)
        synchronized(this) { loadedCount++ }
        onTileReady()
    }

    override fun notifyResult(cb: LoadCallback, status: Int, tile: MapTile) = cb.onTileResult(status, tile)

    override fun notifyOutOfMemory(cb: LoadCallback, tile: MapTile) {
        memory.trimToSize(memory.size() / 2)
    }

    override fun finishLoading(tile: MapTile) {
        synchronized(pending) { pending.remove(tile.key) }
    }

    /** Whether tiles are still being loaded. */
    val isLoading: Boolean
        get() = synchronized(pending) { pending.isNotEmpty() }

    /** Stops the loading; the cache can't be used after. */
    fun release() {
        synchronized(pending) {
            pending.values.forEach { it.cancel(true) }
            pending.clear()
        }
        executor.shutdownNow()
        memory.evictAll()
    }

    private fun now() = (SystemClock.elapsedRealtime() / 1000).toInt()

    companion object {
        const val RETRY_SECONDS = 10
    }
}
