package app.tiles

import android.content.Context
import app.parse.ParseResult

/**
 * Where information about the features at a point of a layer's map comes from: the url to ask
 * and how its answer is read.
 */
abstract class TileSourceInfo {
    /** The url asking about the point at tile units ([tileX], [tileY]) (see app.projection.Projection). */
    abstract fun buildUrl(tileX: Double, tileY: Double, zoomlevel: Int, tileSize: Int): String

    abstract fun parseResponse(ctx: Context, result: String): ParseResult
}
