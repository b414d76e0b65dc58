package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Where the tiles of a layer come from: the url of each tile (Web Mercator x/y/zoom).
 */
interface TileSource {
    fun getTileUrl(x: Long, y: Long, zoom: Int): String?

    /** A source that writes tiles itself (instead of a download) gives its saver here. */
    fun createTileSaver(ctx: Context): FallbackTileSource? = null
}

/**
 * Makes tile files locally: rendered, or saved from a source of its own.
 */
interface FallbackTileSource {
    fun render(x: Long, y: Long, zoom: Int, file: File): Boolean

    fun saveTile(x: Long, y: Long, zoom: Int, file: File): Boolean
}
