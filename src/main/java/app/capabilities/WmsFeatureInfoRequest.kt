package app.capabilities

import android.content.Context
import app.geo.Filter
import geo.LatLonPoint
import app.geo.TilePoint
import app.projection.DefaultProjection
import app.projection.Projection
import app.projection.TileMatrix
import app.parse.ParseResult
import app.tiles.TileSourceInfo
import java.util.Locale

/**
 * WMS GetFeatureInfo request builder.
 *
 * @property wmsVersion The WMS version of the server.
 * @property srid The EPSG code of the source projection.
 * @property getFeatureInfoURL The `GetFeatureInfo` request URL of the WMS server.
 * @property layer The layer(s) to check for feature information.
 * @property outFormat The format to get/receive the information requested.
 * @property featureInfoParser the parser to get/create the feature info from the raw/XML result of the GetFeatureInfo response.
 * @property projection the projection and tiling system to use.
 */
class WmsFeatureInfoRequest(
    private val wmsVersion: WmsVersion,
    private val srid: Int,
    getFeatureInfoURL: String,
    private val layer: String,
    outFormat: OutFormat = OutFormat.TEXT_PLAIN,
    private val featureInfoParser: CapabilitiesParser = RawCapabilitiesParser(),
    private val projection: Projection = DefaultProjection()
) : TileSourceInfo() {

    /**
     * Allowed output formats; mime-types.
     */
    enum class OutFormat(val mimeType: String) {
        RAW_XML("application/vnd.esri.wms_raw_xml"),
        JSON("application/json"),
        GEOJSON("application/geojson"),
        TEXT_PLAIN("text/plain"),
        TEXT_XML("text/xml"),
        TEXT_HTML("text/html");
    }

    private val bounds = TilePoint()
    private val tileMatrix = TileMatrix()
    private val bboxBuffer = Filter()
    private val bboxCalculator = BboxCalculator()

    private var axisOrder: AxisOrder = AxisOrder.XY

    private val baseUrl: String

    init {
        // Lower-cased copy only for the presence checks, so they ignore case; the appended URL
        // keeps its original casing.
        val lcGetFeatureInfoURL = getFeatureInfoURL.lowercase(Locale.ROOT)
        val urlSb = StringBuilder(getFeatureInfoURL)

        /* Add a question mark if the URL has no query yet, else a separator if needed.
     */
        if (!getFeatureInfoURL.contains("?")) urlSb.append("?")
        else if (!getFeatureInfoURL.endsWith("?") && !getFeatureInfoURL.endsWith("&")) urlSb.append("&")

        /* If needed, add the request.
     * Check for: REQUEST=GetFeatureInfo
     */
        if (!lcGetFeatureInfoURL.contains("Request".lowercase(Locale.ROOT))) {
            // Written without a leading "&" because it directly follows the "?" or "&".
            urlSb.append("Request=GetFeatureInfo")
        }

        /* If needed, add the version.
      * Check for: VERSION=1.1.1|1.3.0
      */
        if (!lcGetFeatureInfoURL.contains("Version".lowercase(Locale.ROOT))) {
            urlSb.append("&Version=").append(wmsVersion)
        }

        /* If needed, add the service.
      * Check for: SERVICE=WMS
      */
        if (!lcGetFeatureInfoURL.contains("Service=".lowercase(Locale.ROOT))) {
            urlSb.append("&Service=WMS")
        }

        /* Add the query layers.
      */
        urlSb.append("&QUERY_LAYERS=").append(layer)

        /* Add the info format.
      */
        urlSb.append("&INFO_FORMAT=").append(outFormat.mimeType)

        baseUrl = urlSb.toString()
    }

    /**
     * Appends the BBOX parameter to the url.
     *
     * @param urlBldr The url builder to append to.
     * @param bbox The BBOX coordinates.
     */
    private fun appendBbox(urlBldr: StringBuilder, bbox: Filter) {
        urlBldr.append("&BBOX=").append(bboxCalculator.format(bbox, axisOrder))
    }

    /**
     * Appends the CRS/SRS parameter to the url.
     */
    private fun appendCrs(urlBldr: StringBuilder) {
        when (wmsVersion) {
            // WMS 1.1.1 names this parameter SRS and 1.3.0 names it CRS; any other version gets
            // the code with no parameter name.
            WmsVersion.V1_1_1 -> urlBldr.append("SRS=")
            WmsVersion.V1_3_0 -> urlBldr.append("CRS=")
            else -> {}
        }

        urlBldr.append(
            when (srid) {
                // Under WMS 1.3.0 EPSG:4326 is latitude-first, while CRS:84 keeps longitude-first
                // order.
                432623857, 4326 -> if (wmsVersion == WmsVersion.V1_3_0) "CRS:84" else "EPSG:4326"
                3857 -> "EPSG:3857"
                102113 -> "EPSG:102113"
                102100 -> "EPSG:102100"
                900913 -> "EPSG:900913"
                else -> "EPSG:$srid"
            }
        )
    }

    /**
     * Append the size parameters to the url.
     */
    private fun appendSize(urlBldr: StringBuilder, width: Int, height: Int) {
        urlBldr.append("&WIDTH=").append(width).append("&HEIGHT=").append(height)
    }

    override fun buildUrl(tileX: Double, tileY: Double, zoomlevel: Int, tileSize: Int): String {
        // bounds, tileMatrix and bboxBuffer are shared fields, so each call overwrites the values
        // left by the previous one.
        projection.tileBounds(tileX, tileY, zoomlevel, tileSize, bounds)
        val x = bounds.x
        val y = bounds.y

        val urlBuilder = StringBuilder(baseUrl)
        tileMatrix.fill(x, y, zoomlevel, projection, bboxBuffer, tileSize)


        val sb = StringBuilder()
        // baseUrl ends with the INFO_FORMAT value, so the CRS/SRS parameter needs its own
        // separator.
        sb.append("&")
        appendCrs(sb)
        sb.append("&LAYERS=").append(layer)
        sb.append("&STYLES=")
        appendBbox(sb, bboxBuffer)
        // The requested map covers exactly one tile, so width and height are both tileSize.
        appendSize(sb, tileSize, tileSize)
        urlBuilder.append(sb.toString())

        val px = TilePoint()
        projection.tileIndex(tileX, tileY, zoomlevel, tileSize, px)

        // The remainder gives the pixel position inside the tile, e.g. 700 % 256 = 188 for a
        // 256-pixel tile.
        val xi = px.x.toInt() % tileSize
        val yi = px.y.toInt() % tileSize

        urlBuilder.append(if (wmsVersion == WmsVersion.V1_1_1) "&X=" else "&I=").append(xi)
            .append(if (wmsVersion == WmsVersion.V1_1_1) "&Y=" else "&J=").append(yi)

        return urlBuilder.toString()
    }

    override fun parseResponse(ctx: Context, result: String): ParseResult {
        return featureInfoParser.parse(ctx, result)
    }
}
