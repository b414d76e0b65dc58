package com.miberen.mapapp

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import app.coords.DistanceFormatter
import app.coords.PendingIntentFlags
import app.coords.StatFsHelper
import app.coords.TileDownloadCallbacks
import app.coords.UnitFormatter
import app.coords.WakeLockHolder
import com.miberen.mapapp.lrt.LongRunningTask
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.model.BBox84
import res.CommonStrings
import java.io.File
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Cache certain map as defined by its TiledMapLayer, a bounding box and the zoom-levels.
 *
 */
class CacheMapBBoxLongRunningTask(
    activity: Activity,
    val baseMapLayer: TiledMapLayer,
    /**
     * @return The BBox to cache as defined in the constructor (do NOT edit!).
     */
    private val bbox: BBox84,
    /**
     *
     * @return The min. zoom-level to cache.
     */
    val fromZoom: Int,
    /**
     *
     * @return The max. zoom-level to cache
     */
    val toZoom: Int,
    private val baseScale: Float = 1f,
    blkId: Long = -1,
) : LongRunningTask(activity), TileDownloadTask.TileDownloadListener, WakeLockHolder.WakeLockCallback {

    private val cacheDir = CacheDirProvider.getCacheRoot(appContext)
    private val initialThreads = 6
    private var maxThreads: Int
    private var coreThreads: Int
    private var executor: ThreadPoolExecutor
    private var tileSaver: FallbackTileSource?
    private val blockSize: Long = StatFsHelper.getBlockSize(cacheDir)

    private val formatter: DistanceFormatter = DistanceFormatter()

    var totalTiles = 0L
        private set
    var downloadedTiles = 0L
        private set
    var skippedTiles = 0L
        private set
    var failedTiles = 0L
        private set
    var bytesDownloaded = 0L
        private set

    var downloadId = blkId
        private set

    private var lastProgressTime: Long = 0

    private var notificationTitle: String? = null

    /**
     * @return [ProgressSnapshot] -- The tiles of the zoom level being cached. This might be null
     */
    var lastStatus: ProgressSnapshot? = null

    var bytesPerSecond = 0.0
        private set

    private fun roundUpToBlockSize(fileSize: Long): Long {
        return StatFsHelper.roundUpToBlocks(fileSize, blockSize)
    }

    // existing tiles are never overwritten
    private val overwrite = false

    private fun shouldDownloadTile(tiledMapLayer: TiledMapLayer, tx: Long, ty: Long, zoom: Int): Boolean {
        return if (tiledMapLayer is FilterableTileLayer) {
            tiledMapLayer.isDownloadable(tx, ty, zoom)
        } else true
    }

    private fun createExecutor(): ThreadPoolExecutor {
        val queue: BlockingQueue<Runnable> = BoundedTaskQueue(maxThreads)

        return ThreadPoolExecutor(
            coreThreads,
            maxThreads,
            10, // idle threads are terminated after this time
            TimeUnit.SECONDS,
            queue
        )
    }

    private val wakeLock: WakeLockHolder

    init {
        val ctx = appContext
        val nfIntent = Intent(ctx, CachedMapsListFragmentActivity::class.java)
        val pIntent = PendingIntent.getActivity(ctx, 0, nfIntent, PendingIntentFlags.withImmutable(PendingIntent.FLAG_ONE_SHOT))
        contentIntent = pIntent
        wakeLock = WakeLockHolder(activity, this)

        // if set, tiles are processed by a TileLoadTask that uses this source
        tileSaver = baseMapLayer.tileSource?.createTileSaver(activity)
        maxThreads = if (tileSaver != null) 1 else initialThreads
        coreThreads = maxThreads

        executor = createExecutor()
    }

    private var maxRetries = 3
    private val restartOnFailures: Boolean

    // called by the download threads at once, so the counts are changed one at a time
    @Synchronized
    override fun onTileFailed(tile: MapTile) {
        failedTiles++
        listener?.onTileFailed(tile.x, tile.y, tile.zoom)
    }

    @Synchronized
    override fun onTileDownloaded(tile: MapTile, sizeBytes: Int, dirsCreated: Int) {
        downloadedTiles++
        bytesDownloaded += roundUpToBlockSize(sizeBytes.toLong())
        val file = tile.getFile(cacheDir)
        var path: String? = null
        if (file != null && file.exists()) {
            path = file.absolutePath
        }
        listener?.onTileAvailable(tile.x, tile.y, tile.zoom, path)
    }

    var listener: CacheMapListener? = null

    class ProgressSnapshot(
        val zoomLevel: Int,
        val startTileX: Long,
        val startTileY: Long,
        val endTileX: Long,
        val endTileY: Long
    )

    override fun onCancelled() {
        notificationTitle = appContext.getString(AppStrings.task_notification_cancelled)
        isCancelled = true
    }

    fun getEstimatedRemaining(): Long {
        return if (downloadedTiles > 0 && startTime > 0) {
            val elapsed = System.currentTimeMillis() - startTime
            val avgMsPerTile = elapsed / downloadedTiles
            val remaining = totalTiles - downloadedTiles
            remaining * avgMsPerTile
        } else {
            -1L // Unknown
        }
    }

    override fun onReset() {
        // no-op
    }

    override fun onStopped() {
        notificationTitle = appContext.getString(AppStrings.task_notification_cancelled)
        isCancelled = true
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(AppStrings.cache) + ' ' + baseMapLayer.name
    }

    override fun run() {
        try {
            this.isRunning = true

            val projection = baseMapLayer.getProjection()?.clone()
            val enumerator = TileDownloadCallbacks(TileDownloadCallbacks.SearchPattern.RADIAL, projection)

            // count tiles
            val count = enumerator.countTiles(bbox, fromZoom, toZoom)
            totalTiles = (if (baseMapLayer.getSecondaryLayer() != null) 2 * count else count).toLong()
            taskService.setTotal(this, totalTiles)

            val runStart = System.currentTimeMillis()

            var retry: Boolean

            // keep reusing the same enumerator for each new pass
            var cycles = 0
            retry = restartOnFailures
            do {
                enumerator.enumerate(bbox,
                    fromZoom,
                    toZoom,
                    object : TileDownloadCallbacks.TileDownloadListener {

                        private fun processTile(layer: TiledMapLayer, tx: Long, ty: Long, curZoom: Int) {
                            val tileName = layer.getTilePath(tx, ty, curZoom) ?: return

                            val file = File(cacheDir, tileName)

                            if (!shouldDownloadTile(layer, tx, ty, curZoom) || file.exists() && !overwrite) {
                                skippedTiles++
                                //tile is already available or not to be downloaded
                                val bytes = file.length()
                                val exists = file.exists()
                                if (exists) {
                                    synchronized(this@CacheMapBBoxLongRunningTask) { bytesDownloaded += roundUpToBlockSize(bytes) }
                                }
                                val path = if (exists) file.absolutePath else null
                                listener?.onTileAvailable(tx, ty, curZoom, path)
                            } else {
                                val tile = MapTile(layer, tx, ty, curZoom)
                                val task = if (tileSaver != null) {
                                    TileLoadTask(tile, cacheDir, tileSaver!!, this@CacheMapBBoxLongRunningTask)
                                } else {
                                    TileDownloadTask(tile, cacheDir, this@CacheMapBBoxLongRunningTask)
                                }
                                executor.submit(task)
                                listener?.onTileQueued(tx, ty, curZoom)
                            }
                        }

                        /**
                         * Tile enumeration has finished.
                         */
                        override fun onFinished() {
                            cycles++
                            // the downloads queued in this pass end before the pass is judged
                            executor.shutdown()
                            executor.awaitTermination(5L, TimeUnit.MINUTES)
                            val finished = totalTiles <= downloadedTiles + skippedTiles
                            retry = !finished && cycles < maxRetries && !this@CacheMapBBoxLongRunningTask.isCancelled
                            if (retry) {
                                executor = createExecutor()
                                downloadedTiles = 0L
                                skippedTiles = 0L
                                failedTiles = 0L
                                synchronized(this@CacheMapBBoxLongRunningTask) { bytesDownloaded = 0L }
                                taskService.publishProgress(this@CacheMapBBoxLongRunningTask, downloadedTiles + skippedTiles, appContext.getString(CommonStrings.task_status_restarting))
                            } else {
                                isRunning = false
                                val dlmgr = BulkDownloadManager.getInstance(appContext)
                                val cf = CoordFormatter.fromDefaultPrefs(appContext)
                                val coords = cf.formatPoint(bbox.getCenter())
                                if (notificationTitle == null) {
                                    notificationTitle = if (this@CacheMapBBoxLongRunningTask.isCancelled) {
                                        appContext.getString(AppStrings.cache_status_canceled)
                                    } else {
                                        null
                                    }
                                }
                                if (-1L == downloadId) {
                                    downloadId = dlmgr.addCachedMapInfo(
                                        appContext, coords, notificationTitle, baseMapLayer, bbox, fromZoom, toZoom,
                                        baseScale, totalTiles, downloadedTiles, skippedTiles, failedTiles, bytesDownloaded
                                    )
                                } else {
                                    dlmgr.updateCachedMapInfo(
                                        appContext, downloadId, notificationTitle, baseMapLayer, fromZoom, toZoom,
                                        totalTiles, downloadedTiles, skippedTiles, failedTiles, bytesDownloaded
                                    )
                                }
                                val msgResId = if (this@CacheMapBBoxLongRunningTask.isCancelled) {
                                    AppStrings.cache_status_canceled
                                } else if (finished) {
                                    AppStrings.cache_status_finished
                                } else {
                                    AppStrings.cache_status_finished_with_file_cnt_mismatch
                                }
                                taskService.completeTaskWithResId(
                                    this@CacheMapBBoxLongRunningTask,
                                    msgResId,
                                    finished
                                )
                            }
                        }

                        override fun onZoomLevelStarted(
                            zoomLevel: Int,
                            startTileX: Long,
                            endTileX: Long,
                            startTileY: Long,
                            endTileY: Long
                        ) {
                            lastStatus = ProgressSnapshot(zoomLevel, startTileX, startTileY, endTileX, endTileY)
                            listener?.onBlockProgress(zoomLevel, startTileX, startTileY, endTileX, endTileY)
                        }

                        override fun onTile(tx: Long, ty: Long, curZoom: Int) {
                            processTile(baseMapLayer, tx, ty, curZoom)
                            // secondary layer processing uses the same tx/ty coordinates
                            baseMapLayer.getSecondaryLayer()?.let {
                                processTile(it, tx, ty, curZoom)
                            }

                            val now = System.currentTimeMillis()
                            if ((now - lastProgressTime) >= 1000) {
                                val elapsed = System.currentTimeMillis() - runStart
                                val status = if (downloadedTiles > 100 && elapsed > 60000) {
                                    // After 60 seconds and more than 100 tiles, show the elapsed time
                                    val elapsedTime = UnitFormatter.formatDuration(elapsed, formatter)
                                    elapsedTime.format(appContext)
                                } else {
                                    // Otherwise show the tile counts
                                    MessageFormatter.format(appContext.getString(AppStrings.download_status, downloadedTiles, skippedTiles, failedTiles))
                                }
                                val progress = downloadedTiles + skippedTiles
                                bytesPerSecond = bytesDownloaded / max(1.0, (System.currentTimeMillis() - runStart) / 1000.0)
                                taskService.publishProgress(this@CacheMapBBoxLongRunningTask, progress, status)
                                lastProgressTime = now
                            }
                        }

                        override fun isCancelled(): Boolean {
                            return this@CacheMapBBoxLongRunningTask.isCancelled
                        }
                    })
            } while (retry)
        } finally {
            wakeLock.release()
            this.isRunning = false
        }
    }

    init {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
        restartOnFailures = prefs.getBoolean("cb_cachemap_restart_on_failures", true)
        if (!restartOnFailures) maxRetries = 0
    }

    companion object {
        @Suppress("unused")
        val TAG: String = CacheMapBBoxLongRunningTask::class.java.name
    }
}
