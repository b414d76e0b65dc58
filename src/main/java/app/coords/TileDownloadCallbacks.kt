package app.coords

import com.miberen.mapapp.model.BBox84
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Enumerates the tiles that cover a [BBox84] over a range of zoom levels (for bulk caching,
 * deleting and recounting cached maps). By default the tile grid is Web Mercator (2^z × 2^z
 * tiles at zoom z, rows from the north); a layer's own [Projection] replaces it.
 */
class TileDownloadCallbacks(
    private val pattern: SearchPattern = SearchPattern.ROWS,
    projection: Projection? = null
) {

    /** The order in which the tiles of one zoom level are visited. */
    enum class SearchPattern {
        /** Row by row from the north-west corner. */
        ROWS,

        /** From the tile at the box centre outwards, ring by ring. */
        RADIAL
    }

    /** Maps geographic coordinates to tile numbers of a tile grid. */
    interface Projection {
        /** The tile (x in out[0], y in out[1]) that holds lat/lon at zoom level [z]. */
        fun projectToTile(lat: Double, lon: Double, z: Int, out: LongArray)

        /** The number of tiles across the world at zoom level [z]. */
        fun tilesAcross(z: Int): Long

        /** The north-west corner of tile [x]/[y] at zoom level [z]: lat in out[0], lon in out[1]. */
        fun tileToLatLon(x: Long, y: Long, z: Int, out: DoubleArray)

        /** The ground distance (m) of one pixel at [lat] on zoom level [z], for tiles of [tileSize] pixels. */
        fun metersPerPixel(lat: Double, z: Int, tileSize: Int): Double

        /** A copy for one enumerator's own use. */
        fun clone(): Projection
    }

    /** Receives the tiles of an enumeration (or of a walk along a line). */
    interface TileDownloadListener {
        /**
         * A zoom level starts; its tiles are x in [startTileX]..[endTileX] (across the date line
         * endTileX < startTileX: x wraps round), y in [startTileY]..[endTileY].
         */
        fun onZoomLevelStarted(zoomLevel: Int, startTileX: Long, endTileX: Long, startTileY: Long, endTileY: Long)

        fun onTile(x: Long, y: Long, z: Int)

        /** The enumeration ended (also when it was cancelled). */
        fun onFinished()

        /** Polled before each tile: true stops the enumeration. */
        fun isCancelled(): Boolean
    }

    /** Counts the tiles it receives. */
    class TileCounter : TileDownloadListener {
        var count = 0L
            private set

        override fun onZoomLevelStarted(zoomLevel: Int, startTileX: Long, endTileX: Long, startTileY: Long, endTileY: Long) {}

        override fun onTile(x: Long, y: Long, z: Int) {
            count++
        }

        override fun onFinished() {}

        override fun isCancelled() = false
    }

    private val projection: Projection = projection ?: WebMercator
    private val tile = LongArray(2)

    /** The number of tiles that [enumerate] visits for the same box and zoom levels. */
    fun countTiles(bbox: BBox84, fromZoom: Int, toZoom: Int): Long {
        var count = 0L
        for (z in fromZoom..toZoom) {
            val r = range(bbox, z)
            count += (r[1] - r[0] + 1) * (r[3] - r[2] + 1)
        }
        return count
    }

    /**
     * Visits each tile of [bbox] once per zoom level from [fromZoom] to [toZoom], in the order of
     * the [SearchPattern], until the listener reports itself cancelled; then calls onFinished.
     */
    fun enumerate(bbox: BBox84, fromZoom: Int, toZoom: Int, listener: TileDownloadListener) {
        for (z in fromZoom..toZoom) {
            val r = range(bbox, z)
            val n = projection.tilesAcross(z)
            listener.onZoomLevelStarted(z, r[0] % n, r[1] % n, r[2], r[3])
            val done = if (pattern == SearchPattern.RADIAL) radial(r, n, z, listener) else rows(r, n, z, listener)
            if (!done) break
        }
        listener.onFinished()
    }

    private fun rows(r: LongArray, n: Long, z: Int, listener: TileDownloadListener): Boolean {
        for (y in r[2]..r[3]) {
            for (x in r[0]..r[1]) {
                if (listener.isCancelled()) return false
                listener.onTile(x % n, y, z)
            }
        }
        return true
    }

    /**
     * Ring d holds the tiles at Chebyshev distance d from the centre tile: its top row west to
     * east, right column, bottom row east to west, left column; parts outside the box are skipped.
     */
    private fun radial(r: LongArray, n: Long, z: Int, listener: TileDownloadListener): Boolean {
        val cx = (r[0] + r[1]) / 2
        val cy = (r[2] + r[3]) / 2
        val maxRing = max(max(cx - r[0], r[1] - cx), max(cy - r[2], r[3] - cy))
        fun visit(x: Long, y: Long): Boolean {
            if (listener.isCancelled()) return false
            listener.onTile(x % n, y, z)
            return true
        }
        if (!visit(cx, cy)) return false
        for (d in 1..maxRing) {
            val west = cx - d
            val east = cx + d
            val north = cy - d
            val south = cy + d
            if (north >= r[2]) for (x in max(west, r[0])..min(east, r[1])) if (!visit(x, north)) return false
            if (east <= r[1]) for (y in max(north + 1, r[2])..min(south, r[3])) if (!visit(east, y)) return false
            if (south <= r[3]) for (x in min(east - 1, r[1]) downTo max(west, r[0])) if (!visit(x, south)) return false
            if (west >= r[0]) for (y in min(south - 1, r[3]) downTo max(north + 1, r[2])) if (!visit(west, y)) return false
        }
        return true
    }

    /**
     * The tile range of [bbox] at [z]: minX, maxX, minY, maxY. Across the date line maxX goes past
     * the last column (tile numbers are taken modulo the tiles across).
     */
    private fun range(bbox: BBox84, z: Int): LongArray = synchronized(tile) {
        val n = projection.tilesAcross(z)
        projection.projectToTile(bbox.north, bbox.west, z, tile)
        val minX = tile[0]
        val minY = tile[1]
        projection.projectToTile(bbox.south, bbox.east, z, tile)
        var maxX = tile[0]
        val maxY = tile[1]
        if (maxX < minX) maxX += n
        longArrayOf(minX, maxX, minY, maxY)
    }

    /** The Web Mercator tile grid (2^z × 2^z tiles at zoom z, rows from the north). */
    object WebMercator : Projection {
        private const val MAX_LAT = 85.05112878

        /** The equator of the WGS84 ellipsoid (m). */
        private const val EQUATOR = 2 * PI * 6378137.0

        override fun projectToTile(lat: Double, lon: Double, z: Int, out: LongArray) {
            val n = tilesAcross(z)
            val units = DoubleArray(2)
            toTileUnits(lat, lon, z, units)
            out[0] = floor(units[0]).toLong().coerceIn(0, n - 1)
            out[1] = floor(units[1]).toLong().coerceIn(0, n - 1)
        }

        /** lat/lon in tiles of zoom level [z] (x in out[0], y in out[1]): 2.5 is half way across tile 2. */
        fun toTileUnits(lat: Double, lon: Double, z: Int, out: DoubleArray) {
            val n = tilesAcross(z).toDouble()
            val la = Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT))
            out[0] = (lon + 180.0) / 360.0 * n
            out[1] = (1.0 - ln(tan(la) + 1.0 / Math.cos(la)) / PI) / 2.0 * n
        }

        override fun tilesAcross(z: Int) = 1L shl z

        override fun tileToLatLon(x: Long, y: Long, z: Int, out: DoubleArray) {
            val n = tilesAcross(z).toDouble()
            out[0] = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * y / n))))
            out[1] = x / n * 360.0 - 180.0
        }

        override fun metersPerPixel(lat: Double, z: Int, tileSize: Int) =
            cos(Math.toRadians(lat)) * EQUATOR / (tileSize.toDouble() * tilesAcross(z))

        override fun clone(): Projection = this
    }
}
