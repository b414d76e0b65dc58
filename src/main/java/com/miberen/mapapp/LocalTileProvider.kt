/*
 * STAND-IN for the renderer of local map files: the original draws their tiles with the mapsforge
 * library, which can't be had here. A renderer implements this interface; none is in this build,
 * so no LocalRenderedTileLayer can be made.
 */
package com.miberen.mapapp

/** Renders the tiles of the map file of a [LocalRenderedTileLayer]. */
interface LocalTileProvider {

    /** Told when the render settings of a provider change, so that its tiles are made again. */
    interface ConfigChangedListener {
        fun onConfigChanged(provider: LocalTileProvider)
    }
}

/** How a local map file is rendered, kept with the layer's init config. */
class RenderConfig
