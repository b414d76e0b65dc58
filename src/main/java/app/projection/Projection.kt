package app.projection

import app.geo.Filter
import app.geo.TilePoint

/**
 * A tiled map projection. A point is given in tile units: (2.5, 1.25) lies in tile 2/1, half way
 * across and a quarter down.
 */
interface Projection {
    /** The whole map in the projection's units (zoom level 0 is one tile of this box). */
    val extent: Filter

    /** The tile that holds the point. */
    fun tileBounds(tileX: Double, tileY: Double, zoom: Int, tileSize: Int, out: TilePoint): TilePoint

    /** The point's pixel in the whole map. */
    fun tileIndex(tileX: Double, tileY: Double, zoom: Int, tileSize: Int, out: TilePoint): TilePoint
}

/** Web Mercator (EPSG:3857), in metres. */
class DefaultProjection : Projection {
    override val extent = Filter(-ORIGIN, -ORIGIN, ORIGIN, ORIGIN)

    override fun tileBounds(tileX: Double, tileY: Double, zoom: Int, tileSize: Int, out: TilePoint) =
        out.apply { x = Math.floor(tileX); y = Math.floor(tileY) }

    override fun tileIndex(tileX: Double, tileY: Double, zoom: Int, tileSize: Int, out: TilePoint) =
        out.apply { x = tileX * tileSize; y = tileY * tileSize }

    companion object {
        /** Half the equator of the WGS84 ellipsoid, in metres. */
        const val ORIGIN = 20037508.342789244
    }
}

/** The grid of tiles of a projection: rows count down from the top of its extent. */
class TileMatrix {
    /** The box of tile [x]/[y] at [zoom] in the projection's units. */
    fun fill(x: Double, y: Double, zoom: Int, projection: Projection, out: Filter, tileSize: Int): Filter {
        val e = projection.extent
        val w = (e.maxX - e.minX) / (1L shl zoom)
        val h = (e.maxY - e.minY) / (1L shl zoom)
        return out.set(e.minX + x * w, e.maxY - (y + 1) * h, e.minX + (x + 1) * w, e.maxY - y * h)
    }
}
