/*
 * The provider type that LocalRenderedTileLayer uses to draw the tiles of a local map file
 * (createProvider), with the members that its callers name; no implementation of it is in the tree.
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
