package com.miberen.mapapp

/**
 * Base class for the render part of a tile.
 */
abstract class BaseTileRenderer(tile: MapTile) : TileTask(tile) {

    /**
     * Perform the render operation.
     *
     * @param p The provider.
     * @param listener Callback for the render result.
     */
    abstract fun render(p: FsProvider, listener: LoadCallback)
}
