package app.capabilities

import app.geo.Filter

/**
 * Builds WMS GetMap urls for a service at [url]: [layers] (comma-separated) with [styles] as
 * images of the mime type [format], in EPSG:[srid].
 */
class WmsRequestBuilder(
    val version: WmsVersion,
    private val url: String,
    val srid: Int,
    private val layers: String,
    private val format: String,
    private val styles: String = ""
) {
    private var transparent = false

    /** Asks for images that are transparent where the map has nothing. */
    fun transparent(t: Boolean): WmsRequestBuilder {
        transparent = t
        return this
    }

    /** The GetMap url of [bbox] (in EPSG:[srid], see [BboxCalculator]) as an image of [width] x [height]. */
    fun getMapUrl(bbox: Filter, width: Int, height: Int): String {
        val sb = StringBuilder(url)
        when {
            // a bare host gets the root path, so the query follows "/"
            !url.contains('?') -> sb.append(if (url.substringAfter("://").contains('/')) "?" else "/?")
            !url.endsWith("?") && !url.endsWith("&") -> sb.append('&')
        }
        sb.append("SERVICE=WMS&VERSION=").append(version).append("&REQUEST=GetMap")
        sb.append("&LAYERS=").append(layers).append("&STYLES=").append(styles)
        sb.append(if (version == WmsVersion.V1_3_0) "&CRS=" else "&SRS=").append("EPSG:").append(srid)
        sb.append("&BBOX=").append(BboxCalculator().format(bbox, BboxCalculator.axisOrder(version, srid)))
        sb.append("&WIDTH=").append(width).append("&HEIGHT=").append(height)
        sb.append("&FORMAT=").append(format)
        if (transparent) sb.append("&TRANSPARENT=TRUE")
        return sb.toString()
    }
}
