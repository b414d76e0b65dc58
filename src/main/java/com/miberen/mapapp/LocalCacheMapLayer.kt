/*
 * Serves map tiles only from files in a local "zoom/x/y.ext" directory. initLayer checks and
 * stores the path, builds the path builder with a trailing separator, and derives the layer's
 * bounding box from the tile files present at the minimum zoom. Both tile URLs and created tiles
 * take their file paths from that builder. Because of this, initLayer must run with a non-null
 * path before any tile is requested.
 */
package com.miberen.mapapp

import android.content.Context
import app.capabilities.BboxCalculator
import app.coords.TileUrlBuilder
import app.coords.UrlBuilder
import com.miberen.mapapp.model.BBox84
import java.io.File

/**
 * Only use local files from a local cache directory.
 *
 */
class LocalCacheMapLayer : TiledMapLayer() {

    /**
     * It is set only in initLayer's non-null path branch; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var localPathBuilder: UrlBuilder

    init {
        setAttribution(null)
        tileSize = 256
        // Stays true until initLayer finishes with a path, which sets it to false.
        offlineOnly = true
    }

    private fun buildLocalPath(x: Long, y: Long, zoom: Int): String {
        return localPathBuilder.buildUrl(x, y, zoom)
    }

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String {
        return buildLocalPath(x, y, zoom)
    }

    override fun getFallbackTileUrl(x: Long, y: Long, zoom: Int): String? {
        return null
    }

    /**
     * There is no tile-cache when this is a local tile cache ;-)
     */
    override val isCacheReady: Boolean = false

    override fun initLayer(ctx: Context, initConfig: TiledMapLayer.InitConfig, errorReport: ErrorReporter?) {
        super.initLayer(ctx, initConfig, errorReport)

        val path = initConfig.path
        when {
            // With no path only a report is made, and neither the builder nor the cache fields are
            // set.
            path == null -> errorReport?.report(
                "An error occurred", "The path to the cache is not set!"
            )
            else -> {
                val dir = File(path)
                // A missing directory is reported but setup goes on, and its tile listing below
                // comes out empty.
                if (!dir.exists()) {
                    errorReport?.report(
                        "An error occurred", "The given dir ${dir.absolutePath} does not exist!"
                    )
                }

                cachePath = path
                isLocalCache = true
                isNetworkEnabled = false

                val sb = java.lang.StringBuilder(path)
                // It adds a trailing separator, e.g. "/data/tiles" becomes "/data/tiles/", so the
                // builder can append the tile path directly.
                if (!(path.endsWith("\\") || path.endsWith("/"))) {
                    sb.append("/")
                }

                localPathBuilder = TileUrlBuilder.DefaultTileUrlBuilder(sb.toString(), initConfig.imgFileExt)
                // The layer covers the tiles ("zoom/x/y.ext") of its lowest zoom level; with none, the world.
                val z = initConfig.minZoom
                // Subdirectory names are parsed as x and file names before the first '.' as y, and
                // non-numeric names are skipped. At zoom 3, "3/4/2.png" and "3/6/5.png" give (4,2)
                // and (6,5).
                val tiles = File(dir, "$z").listFiles().orEmpty().flatMap { x ->
                    x.list().orEmpty().mapNotNull { y -> y.substringBefore('.').toLongOrNull()?.let { x.name.toLongOrNull()?.to(it) } }
                }
                // Minimum and maximum x and y are taken separately, so the corner tiles need not
                // exist. With the example above, tiles (4,2) and (6,5) at zoom 3 are joined.
                boundingBox = if (tiles.isEmpty()) BBox84.WORLD else BboxCalculator.tileBBox84(tiles.minOf { it.first }, tiles.minOf { it.second }, z)
                    .union(BboxCalculator.tileBBox84(tiles.maxOf { it.first }, tiles.maxOf { it.second }, z))
                offlineOnly = false
            }
        }
    }

    override fun isCacheEnabled(): Boolean {
        return true
    }

    override fun createTile(tile: MapTile): BaseTileRenderer {
        // The tile is built from the same local path as getTileUrl, and FileTileLoader reads it.
        val destFile = File(buildLocalPath(tile.x, tile.y, tile.zoom))
        return FileTileLoader(tile, destFile)
    }

    /**
     * Does not apply for this layer
     */
    override fun getTileUrlOrNull(x: Long, y: Long, zoom: Int): String? {
        return null
    }
}
