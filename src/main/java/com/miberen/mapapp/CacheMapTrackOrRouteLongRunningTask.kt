/*
 * Caches the map tiles of one layer along a track (its first segment only) or a route, over a zoom
 * range, and records the result as a cached map. The constructor loads the points, the name, the
 * tile walker and the notification intent, and fails at once on a bad type, a missing layer or
 * missing points. run() sets the expected total, computes the bounds and hands this object to the
 * walker as listener. The walker then calls onTile for each tile. onTile either counts an existing
 * file or runs a load or download task, and those tasks report back through onTileDownloaded or
 * onTileFailed. All callbacks update the shared counters that updateProgress and onFinished
 * report.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.StatFs
import app.coords.PendingIntentFlags
import app.coords.StatFsHelper
import app.coords.TileDownloadCallbacks
import app.routes.RouteRepository
import app.routes.TrackManager
import com.miberen.mapapp.lrt.LongRunningTask
import com.miberen.mapapp.manager.BulkDownloadManager
import com.miberen.mapapp.manager.LayerManager
import com.miberen.mapapp.model.BBox84
import geo.AltitudePoint
import res.CommonStrings
import java.io.File

/**
 * Cache map tiles along a track or route.
 */
class CacheMapTrackOrRouteLongRunningTask(
    activity: Activity, private val type: Int,
    layerId: Long, private val startZoom: Int, private val stopZoom: Int,
    private val baseScale: Float, private val trackOrRouteId: Long
) : LongRunningTask(activity), TileDownloadCallbacks.TileDownloadListener, TileDownloadTask.TileDownloadListener {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this check runs
     * before loadPoints and the name lookup, which both branch on type.
     */
    init {
        // type 0 = track, 1 = route
        if (type != 0 && type != 1) {
            throw IllegalArgumentException("unsupported type!")
        }
    }

    private val cacheRoot: File = CacheDirProvider.getCacheRoot(appContext)
    /**
     * Used to round byte counts up to whole filesystem blocks, so the totals approximate space
     * used on disk rather than file lengths.
     */
    private val blockSize = StatFs(cacheRoot.absolutePath).blockSize
    /**
     * The !! makes construction throw NullPointerException when no tiled layer exists for layerId.
     */
    private val layer: TiledMapLayer = LayerManager.getInstance(appContext).getTiledMapLayer(activity, layerId)!!
    private val tileDownloader: TileLineWalker
    private val maxZoom = layer.maxZoomLevel
    /**
     * Null when the track is missing or has no segments, or when no route points are found.
     */
    private val points: ArrayList<out AltitudePoint>? = PointsProvider.loadPoints(appContext, type, trackOrRouteId)
    private var bounds: BBox84? = null

    // tile state
    private var overwrite: Boolean = false
    private var downloadedTiles: Int = 0
    private var skippedTiles: Int = 0
    private var failedTiles: Int = 0
    /**
     * Sum of downloaded, skipped and failed tiles; it is the progress value measured against the
     * total from countTiles.
     */
    private var processedTiles: Int = 0
    /**
     * Covers both skipped (existing) and downloaded tiles, whereas estimatedBytes only grows for
     * downloaded ones.
     */
    private var totalBytes: Long = 0
    private var estimatedBytes: Long = 0

    private val name: String

    init {
        this.points ?: throw IllegalStateException("no points for the given track/route!")

        // The !! throws when the track or route info is missing for trackOrRouteId.
        name = if (type == 0) {
            TrackManager.getInstance(appContext).getTrackInfo(trackOrRouteId)!!.name
        } else {
            RouteRepository.getInstance(appContext).getRouteInfo(trackOrRouteId)!!.name
        }
        // The walker gets the points after the null check above and the layer's tile size.
        tileDownloader = TileLineWalker(this.points, layer.tileSize, baseScale)

        // Tapping the task's notification opens the cached maps list; FLAG_ONE_SHOT lets the
        // intent be sent only once.
        val i = Intent(activity.applicationContext, CachedMapsListFragmentActivity::class.java)
        contentIntent = PendingIntent.getActivity(
            activity.applicationContext, 0, i,
            PendingIntentFlags.withImmutable(PendingIntent.FLAG_ONE_SHOT)
        )

    }

    override fun isCancelled(): Boolean {
        return isCancelled
    }

    override fun run() {
        // Counting first lets progress be shown as processedTiles out of this total while the walk
        // runs.
        val expectedNumTiles = tileDownloader.countTiles(startZoom, stopZoom)

        taskService.setTotal(this, expectedNumTiles)

        points ?: throw IllegalStateException("No points!!")
        // onFinished reads bounds with !!, so bounds must be set before the walk that leads to
        // it.
        bounds = BBox84.fromPoints(points)

        tileDownloader.walkRange(startZoom, stopZoom, this)
    }

    /**
     * Returns the title of this task.
     */
    override fun getTitle(ctx: Context): String {
        val sb = StringBuilder()
        sb.append(ctx.getString(Strings.cache_map))
        sb.append(" (")
        // init allows only 0 or 1, so the label is always added; for example, type 1 gives the
        // cache_map text followed by the route text in parentheses.
        when (type) {
            0 -> sb.append(ctx.getString(CommonStrings.track))
            1 -> sb.append(ctx.getString(CommonStrings.route))
        }
        sb.append(")")
        return sb.toString()
    }

    /**
     * Failed tiles still count as processed, so progress can still reach the expected total.
     */
    override fun onTileFailed(tile: MapTile) {
        failedTiles++
        processedTiles++
        updateProgress()
    }

    override fun onZoomLevelStarted(zoomlevel: Int, startTileX: Long, endTileX: Long, startTileY: Long, endTileY: Long) {}

    /**
     * The relative path from the layer is resolved under cacheRoot. For example, an existing
     * 3000-byte file with 4096-byte blocks adds 4096 to totalBytes.
     */
    override fun onTile(tileX: Long, tileY: Long, zoomLevel: Int) {
        val tileFileRel = layer.getTilePath(tileX, tileY, zoomLevel)
        val tileFile = File(cacheRoot, tileFileRel)
        if (tileFile.exists() && !overwrite) {
            skippedTiles++
            processedTiles++
            val fileSize = tileFile.length()
            totalBytes += StatFsHelper.roundUpToBlocks(fileSize, blockSize.toLong())
            updateProgress()
        } else {
            val mapTile = MapTile(layer, tileX, tileY, zoomLevel)

            // A layer whose tile source supplies a saver uses TileLoadTask; otherwise
            // TileDownloadTask fetches the tile. Both get this object as listener for the result
            // callbacks.
            val tds = layer.tileSource?.createTileSaver(appContext)
            val task = if (tds != null) {
                TileLoadTask(mapTile, cacheRoot, tds, this)
            } else {
                TileDownloadTask(mapTile, cacheRoot, this)
            }
            task.run()
        }
    }

    /**
     * Stores the entry with the bounds set in run, the counts, the byte total and a "route_min" or
     * "track_min" tag chosen by type.
     */
    override fun onFinished() {
        BulkDownloadManager.getInstance(appContext).addCachedMapInfo(
            appContext, name, null, layer, bounds!!,
            startZoom, stopZoom, baseScale, processedTiles.toLong(), downloadedTiles.toLong(), skippedTiles.toLong(), failedTiles.toLong(), totalBytes,
            if (type == 1) "route_min" else "track_min", trackOrRouteId
        )
        // The last argument flags the finish as successful when no error was recorded.
        taskService.completeTaskWithResId(this, Strings.task_finished, error == null)
    }

    override fun onTileDownloaded(tile: MapTile, sizeBytes: Int, dirsCreated: Int) {
        downloadedTiles++
        processedTiles++
        val sizeOnDisk = StatFsHelper.roundUpToBlocks(sizeBytes.toLong(), blockSize.toLong()) + dirsCreated * blockSize
        estimatedBytes += sizeOnDisk.toLong()
        totalBytes += sizeOnDisk.toLong()
        updateProgress()
    }

    private fun updateProgress() {
        // The message shows the three counts, while the numeric progress is processedTiles.
        val msg = MessageFormatter.toSpanned(appContext.getString(Strings.tile_progress, downloadedTiles, skippedTiles, failedTiles))
        taskService.publishProgress(this, processedTiles.toLong(), msg)
    }

    companion object PointsProvider {

        /**
         * Tracks give only the points of their first segment; any type other than 0 or 1 yields
         * null.
         */
        fun loadPoints(ctx: Context, type: Int, id: Long): ArrayList<out AltitudePoint>? {
            return when (type) {
                0 -> {
                    val track = TrackManager.getInstance(ctx).getTrack(id)
                    if (track != null && track.segments.isNotEmpty()) track.segments[0].points else null
                }
                1 -> {
                    RouteRepository.getInstance(ctx).getRoutePoints(id)
                }
                else -> {
                    null
                }
            }
        }
    }
}
