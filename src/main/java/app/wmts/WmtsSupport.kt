package app.wmts

import android.util.Xml
import app.coords.HttpRequestHelper
import app.coords.LogUtil
import com.miberen.mapapp.TileSource
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/** A ResourceURL of a layer, e.g. resourceType "tile" with a {TileMatrix}/{TileCol}/{TileRow} template. */
data class ResourceUrl(val format: String?, val resourceType: String?, val template: String)

/** One layer of a WMTS capabilities document. */
data class WmtsLayer(
    val identifier: String,
    val title: String?,
    val formats: List<String>,
    val tileMatrixSetLinks: List<String>,
    val resourceUrls: List<ResourceUrl>,
    /** Identifier of the default style (or of the only/first style), null without styles. */
    val defaultStyle: String?,
    /** Dimension identifier (e.g. "Time") to its default value. */
    val dimensionDefaults: Map<String, String>
)

/**
 * The parts of a WMTS 1.0.0 GetCapabilities document the app uses: the layers by identifier, and
 * the tile matrix sets by identifier with their TileMatrix identifiers (index = zoom).
 */
class Capabilities(val layers: Map<String, WmtsLayer>, val tileMatrixSets: Map<String, List<String>>)

/** Fetches and parses WMTS capabilities. */
class CapabilitiesBuilder {

    /** The capabilities at [url] (fetched through [HttpRequestHelper]); null on failure (logged). */
    fun fromUrl(url: String): Capabilities? {
        val xml = HttpRequestHelper().fetch(url).body() ?: return null
        val caps = try {
            parse(xml)
        } catch (e: Exception) {
            LogUtil.logException(e)
            return null
        }
        if (caps.layers.isEmpty()) LogUtil.warn("no WMTS layers at $url")
        return caps.takeIf { it.layers.isNotEmpty() }
    }

    /** Parses a capabilities document; throws on malformed XML. */
    fun parse(xml: String): Capabilities {
        val p = Xml.newPullParser()
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        p.setInput(StringReader(xml))
        val layers = LinkedHashMap<String, WmtsLayer>()
        val sets = LinkedHashMap<String, List<String>>()
        val path = ArrayList<String>()
        val text = StringBuilder()
        var layer: LayerBuilder? = null
        var setId: String? = null
        var matrices = ArrayList<String>()

        while (true) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.TEXT -> text.append(p.text)
                XmlPullParser.START_TAG -> {
                    val parent = path.lastOrNull()
                    path.add(p.name)
                    text.setLength(0)
                    when {
                        p.name == "Layer" && parent == "Contents" -> layer = LayerBuilder()
                        p.name == "TileMatrixSet" && parent == "Contents" -> {
                            setId = null
                            matrices = ArrayList()
                        }
                        layer == null -> Unit
                        p.name == "Style" -> layer.styleIsDefault = p.getAttributeValue(null, "isDefault") == "true"
                        p.name == "ResourceURL" -> p.getAttributeValue(null, "template")?.let {
                            layer.resourceUrls += ResourceUrl(
                                p.getAttributeValue(null, "format"), p.getAttributeValue(null, "resourceType"), it
                            )
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    val name = path.removeAt(path.size - 1)
                    val parent = path.lastOrNull()
                    val t = text.toString().trim()
                    text.setLength(0)
                    when {
                        name == "TileMatrixSet" && parent == "Contents" -> setId?.let { sets[it] = matrices }
                        name == "Identifier" && parent == "TileMatrixSet" -> setId = t
                        name == "Identifier" && parent == "TileMatrix" -> matrices.add(t)
                        layer == null -> Unit
                        name == "Layer" -> {
                            layer.build()?.let { layers[it.identifier] = it }
                            layer = null
                        }
                        name == "Identifier" && parent == "Layer" -> layer.identifier = t
                        name == "Title" && parent == "Layer" -> layer.title = t
                        name == "Format" && parent == "Layer" -> layer.formats += t
                        name == "TileMatrixSet" && parent == "TileMatrixSetLink" -> layer.links += t
                        name == "Identifier" && parent == "Style" ->
                            if (layer.styleIsDefault || layer.style == null) layer.style = t
                        name == "Identifier" && parent == "Dimension" -> layer.dimension = t
                        name == "Default" && parent == "Dimension" -> layer.dimension?.let { layer.dimensions[it] = t }
                    }
                }
            }
        }
        return Capabilities(layers, sets)
    }

    private class LayerBuilder {
        var identifier = ""
        var title: String? = null
        val formats = ArrayList<String>()
        val links = ArrayList<String>()
        val resourceUrls = ArrayList<ResourceUrl>()
        var style: String? = null
        var styleIsDefault = false
        var dimension: String? = null
        val dimensions = LinkedHashMap<String, String>()

        fun build() = if (identifier.isEmpty()) null
        else WmtsLayer(identifier, title, formats, links, resourceUrls, style, dimensions)
    }
}

/** Which layer of [capabilities] to show, in which tile matrix set (e.g. "3857_18"). */
data class WmtsSourceConfig(val capabilities: Capabilities, val tileMatrixSet: String, val layer: String)

/**
 * Tile urls from the layer's "tile" ResourceURL template: {TileMatrix} is the matrix set's matrix
 * for the zoom, {TileCol}/{TileRow} are the Web Mercator x/y, {Style} and the dimensions (e.g.
 * {Time}) get the layer's defaults. Null for a zoom beyond the matrix set, or an unknown layer.
 */
class WmtsTileSource(config: WmtsSourceConfig) : TileSource {
    private val matrices = config.capabilities.tileMatrixSets[config.tileMatrixSet]
    private val template = config.capabilities.layers[config.layer]?.let { layer ->
        val t = layer.resourceUrls.firstOrNull { it.resourceType == "tile" }?.template ?: return@let null
        layer.dimensionDefaults.entries.fold(
            t.replace("{TileMatrixSet}", config.tileMatrixSet).replace("{Style}", layer.defaultStyle ?: "default")
        ) { url, (k, v) -> url.replace("{$k}", v) }
    }

    init {
        if (template == null || matrices == null) {
            LogUtil.warn("WMTS: no tiles for ${config.layer} in ${config.tileMatrixSet}")
        }
    }

    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? {
        val matrix = matrices?.getOrNull(zoom) ?: return null
        return template?.replace("{TileMatrix}", matrix)?.replace("{TileCol}", x.toString())
            ?.replace("{TileRow}", y.toString())
    }
}

/**
 * A WMTS layer listed among a layer's overlays: where its capabilities are and its identifier.
 * A map screen shows [title] (given capabilities fetched from [capabilitiesUrl] off the main
 * thread) with the source host as the layer's attribution.
 */
data class WmtsOverlayItem(val capabilitiesUrl: String, val layerId: String) {
    /** The source host, e.g. "wmts.geo.admin.ch". */
    val host: String get() = capabilitiesUrl.substringAfter("://").substringBefore('/')

    /** The layer title from [caps], or the layer id when they lack it. */
    fun title(caps: Capabilities?): String = caps?.layers?.get(layerId)?.title ?: layerId
}
