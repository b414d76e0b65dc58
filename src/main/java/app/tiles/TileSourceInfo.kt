package app.tiles

import android.content.Context
import app.coords.TileDownloadCallbacks
import app.parse.ParseResult
import com.miberen.mapapp.model.AGeoPoint

/**
 * Where information about the features at a point of a layer's map comes from: the url to ask
 * and how its answer is read.
 */
abstract class TileSourceInfo {
    /** The url asking about the point at tile units ([tileX], [tileY]) (see app.projection.Projection). */
    abstract fun buildUrl(tileX: Double, tileY: Double, zoomlevel: Int, tileSize: Int): String

    abstract fun parseResponse(ctx: Context, result: String): ParseResult

    /** The url asking about [gp] on the Web Mercator tiles of [zoomlevel] ([tileSize] px). */
    fun buildQueryUrl(gp: AGeoPoint, zoomlevel: Int, tileSize: Int = 256): String? {
        val units = DoubleArray(2)
        TileDownloadCallbacks.WebMercator.toTileUnits(gp.latitude, gp.longitude, zoomlevel, units)
        return buildUrl(units[0], units[1], zoomlevel, tileSize)
    }
}
