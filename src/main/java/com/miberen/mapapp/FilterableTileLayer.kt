package com.miberen.mapapp

/**
 * A tiled layer that has tiles only where its source allows: [isDownloadable] says which tiles
 * may be fetched.
 */
abstract class FilterableTileLayer : TiledMapLayer() {

    abstract fun isDownloadable(x: Long, y: Long, z: Int): Boolean
}
