package app.capabilities

import app.geo.Filter
import com.miberen.mapapp.TileSource

/** Web Mercator tiles from a WMS service: a GetMap of each tile's box. */
class WmsClient(private val request: WmsRequestBuilder) : TileSource {

    /** The GetMap url of tile [x]/[y] at [zoom] as an image of [width] x [height]. */
    fun buildGetMapUrl(x: Long, y: Long, zoom: Int, width: Int, height: Int): String =
        request.getMapUrl(BboxCalculator().tileBounds(x, y, zoom, request.srid, Filter()), width, height)

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? = buildGetMapUrl(x, y, zoom, 256, 256)
}
