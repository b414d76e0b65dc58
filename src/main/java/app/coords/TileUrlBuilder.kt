package app.coords

/**
 * A tile-url builder implementation for tilesets stored on the local file-system.
 */
abstract class TileUrlBuilder(localBasePath: String, private val imgFileExt: String) : UrlBuilder {

    /**
     * The base url that points to the tiles.
     * So the expected file-system-structure is [Z]/[X]/[Y].[ext]
     */
    private val baseUrl = if (localBasePath.endsWith("/")) localBasePath else "$localBasePath/"

    /**
     * The extension is appended without a dot, so it must carry its own, e.g. ".png" gives
     * "base/5/17/11.png"; null makes URLs end at the Y index.
     */
    class DefaultTileUrlBuilder(localBasePath: String, imgFileExt: String?) :
        TileUrlBuilder(localBasePath, imgFileExt ?: "")

    /**
     * Return the tile-url with the given parameters.
     *
     * @param tileX The tiles index on the x-axis.
     * @param tileY The tiles index on the y-axis.
     * @param zoomLevel The tiles zoom-level.
     * @return Returns the tile-url.
     */
    override fun buildUrl(tileX: Long, tileY: Long, zoomLevel: Int) = "$baseUrl$zoomLevel/$tileX/$tileY$imgFileExt"
}
