package com.miberen.mapapp

/**
 * Items that a layer brings onto the map besides its tiles.
 */
object LayerOverlays {
    /** The copyright notice of [config]. */
    class CopyrightOverlay(val config: TiledMapLayer.Config)

    /** A legend: an html page of the assets and its image. */
    class LegendOverlay(val htmlAsset: String, val image: String)

    /** A document about the layer, opened from the map. */
    class PdfLinkOverlay(val url: String)
}
