package app.coords

/**
 * Builds the url (or local path) of a map tile.
 */
interface UrlBuilder {
    fun buildUrl(tileX: Long, tileY: Long, zoomLevel: Int): String
}
