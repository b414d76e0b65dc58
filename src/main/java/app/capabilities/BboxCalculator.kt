package app.capabilities

import app.geo.Filter
import app.projection.DefaultProjection
import app.projection.TileMatrix
import com.miberen.mapapp.model.BBox84
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.sinh

/** Order of the coordinates in a WMS BBOX: easting (longitude) first, or northing (latitude) first. */
enum class AxisOrder { XY, YX }

/**
 * The BBOX of a WMS request: the box of a Web Mercator tile in the request's coordinate system,
 * written in the axis order of the WMS version.
 */
class BboxCalculator {
    private val projection = DefaultProjection()
    private val tileMatrix = TileMatrix()

    /** "minx,miny,maxx,maxy", or "miny,minx,maxy,maxx" for [AxisOrder.YX]. */
    fun format(bbox: Filter, order: AxisOrder): String =
        if (order == AxisOrder.XY) "${bbox.minX},${bbox.minY},${bbox.maxX},${bbox.maxY}"
        else "${bbox.minY},${bbox.minX},${bbox.maxY},${bbox.maxX}"

    /** The box of tile [x]/[y] in EPSG:[srid]: degrees for 4326, else Web Mercator metres. */
    fun tileBounds(x: Long, y: Long, zoom: Int, srid: Int, out: Filter): Filter {
        if (srid != 4326) return tileMatrix.fill(x.toDouble(), y.toDouble(), zoom, projection, out, 256)
        val b = tileBBox84(x, y, zoom)
        return out.set(b.west, b.south, b.east, b.north)
    }

    companion object {
        /** The tile's box in degrees. */
        fun tileBBox84(x: Long, y: Long, zoom: Int): BBox84 {
            val n = (1L shl zoom).toDouble()
            fun lat(row: Long) = Math.toDegrees(atan(sinh(PI * (1 - 2 * row / n))))
            return BBox84(lat(y), (x + 1) / n * 360.0 - 180.0, lat(y + 1), x / n * 360.0 - 180.0)
        }

        /** The axis order of EPSG:[srid] in [version]: WMS 1.3.0 puts the latitude of EPSG:4326 first. */
        fun axisOrder(version: WmsVersion, srid: Int) =
            if (version == WmsVersion.V1_3_0 && srid == 4326) AxisOrder.YX else AxisOrder.XY

        /** The names of a LAYERS value, e.g. "a, b" gives [a, b]. */
        fun parseLayerNames(layerNames: String): List<String> =
            layerNames.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
