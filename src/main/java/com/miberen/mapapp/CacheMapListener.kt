package com.miberen.mapapp

/**
 * Follows the tiles of a [CacheMapBBoxLongRunningTask]; called on the task's threads.
 */
interface CacheMapListener {

    /** The tiles of zoom level [index] are x [tStartX]..[tEndX], y [tStartY]..[tEndY]. */
    fun onBlockProgress(index: Int, tStartX: Long, tStartY: Long, tEndX: Long, tEndY: Long)

    /** The tile is queued for download. */
    fun onTileQueued(tx: Long, ty: Long, index: Int)

    /** The tile's file is there ([tfPath], null if it is not on disk). */
    fun onTileAvailable(tx: Long, ty: Long, index: Int, tfPath: String?)

    fun onTileFailed(tx: Long, ty: Long, index: Int)
}
