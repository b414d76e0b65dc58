package app.tiles

import android.content.Context
import app.parse.ParseResult
import com.miberen.mapapp.model.AGeoPoint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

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
        val n = 2.0.pow(zoomlevel)
        val phi = Math.toRadians(gp.latitude)
        return buildUrl((gp.longitude + 180) / 360 * n, (1 - ln(tan(phi) + 1 / cos(phi)) / PI) / 2 * n, zoomlevel, tileSize)
    }
}
