package com.miberen.mapapp

/**
 * A tiled layer that tells which sources it can show.
 *
 * @param oobTileAssetName the asset image for tiles outside the layer's bounds, null for none
 */
open class FilterableTileLayer(val oobTileAssetName: String? = null) : TiledMapLayer() {

    /** The extensions (with their dot) of the files the layer can show; null for any. */
    open fun getSupportedExtensions(): Iterable<String>? = null

    /** Whether the tile may be fetched from the layer's source (for caching); all by default. */
    open fun isDownloadable(x: Long, y: Long, z: Int): Boolean = true
}
