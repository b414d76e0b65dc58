package app.capabilities

import app.geo.Filter
import app.export.LayerProperties
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.CrsRegistry
import com.miberen.mapapp.model.BBox84

/**
 * Contains the simplified configuration data parsed from the Capabilities document of a service.
 */
class CapabilitiesDocument {

    var version: String? = null
    var name: String? = null
    var url: String? = null
    var service: WmsService? = null
    var capabilities: Capabilities? = null

    class Capabilities {
        /**
         * A List of the supported return formats for a map, such as image/png
         */
        val mapFormats = ArrayList<String>()

        /*
         * The GET href
         */
        var mapGetHref: String? = null

        /**
         * The POST href.
         */
        var mapPostHref: String? = null

        var rootLayer: LayerInfo? = null

        /**
         * Extended LayerProperties for Layer from Capabilities
         */
        class LayerInfo: LayerProperties() {
            var name: String? = null
            var title: String? = null
            var id: String? = null
            var abstractText: String? = null
            val styles = ArrayList<String>()
            val crs = HashSet<String>()
            var filter: Filter? = null
            var boundingBox: BBox84? = null
            var parent: LayerInfo? = null
            val children = ArrayList<LayerInfo>()
            var metadata: OnlineResource? = null

            /**
             * Separators go only between entries, e.g. {"EPSG:4326", "EPSG:3857"} gives
             * "EPSG:4326, EPSG:3857". Entry order follows HashSet iteration and is not guaranteed.
             */
            fun joinCrs(sep: String = ", "): String {
                val lastIdx = crs.size - 1
                val sb = StringBuilder()
                for ((idx, crsString) in crs.withIndex()) {
                    sb.append(crsString)
                    if (idx < lastIdx) {
                        sb.append(sep)
                    }
                }
                return sb.toString()
            }

            /**
             * Title "Roads" with name "r1" gives "Roads (r1)". A null or empty title gives just
             * "r1", and neither set gives "".
             */
            override fun toString(): String {
                val sb = StringBuilder()
                if (title != null) {
                    sb.append(title)
                }
                if (name != null) {
                    val sbLen = sb.length
                    if (sbLen > 0) {
                        sb.append(" ($name)")
                    } else {
                        sb.append(name)
                    }
                }
                return sb.toString()
            }
        }

        class Property(var name: String? = null, var value: String? = null)

        class OnlineResource(var href: String? = null, var mimeType: String? = null) {
            var property: Property? = null
        }

        /**
         * The map formats which are supported image types.
         */
        val supportedImageFormats: List<String>
            get() = mapFormats.filter { supportedImageTypes.contains(it) }

        /**
         * The link you need to request Map uri.
         *
         * @return The 'GET' href, or the 'POST' href if there is none
         */
        fun getMapHref(): String? = mapGetHref ?: mapPostHref

        /**
         * Find a Layer object within its tree by its name
         *
         * @param layerId the name
         * @return LayerInfo or null
         */
        fun findLayer(layerId: String): LayerInfo? {
            // Only the root and its direct children are compared. Deeper descendants are never
            // matched.
            rootLayer?.let { root ->
                if (root.name == layerId) {
                    return root
                } else {
                    for (li in root.children) {
                        if (li.name == layerId) {
                            return li
                        }
                    }
                }
            }

            return null
        }

        /**
         * a List of layers which could return an image.
         * @return the named root layer and the named child layers where the child or the root has a supported crs
         */
        fun getQueryableLayers(): ArrayList<LayerInfo> {
            val l = ArrayList<LayerInfo>()
            // The root is added whenever its name is non-blank, with no crs check. Children need a
            // non-blank name and a supported crs on themselves or on the root.
            rootLayer?.let { root ->
                root.name?.let { if (!it.isBlank()) l.add(root) }
                for (li in root.children) {
                    li.name?.let {
                        // Skips only this child and continues the loop.
                        if (it.isBlank()) return@let
                        if (hasSupportedStyle(li) || hasSupportedStyle(root)) {
                            l.add(li)
                        }
                    }
                }
            }
            return l
        }

        /**
         * check if the layer has a supported crs
         * @param layer only the specified layer
         * @return true if containing a supported crs else false
         */
        private fun hasSupportedStyle(layer: LayerInfo): Boolean {
            // Tests the layer's crs entries, not its styles. True on the first entry whose type
            // ProjectionSupport accepts.
            for (crs in layer.crs) {
                if (CrsRegistry.instance.isSupported(CacheDirProvider.epsgCodeOf(crs))) {
                    return true
                }
            }
            return false
        }

        /**
         * The renderable crs in all layers
         * @return the collected value or null
         */
        fun getRenderableKeywords(): MutableSet<String>? {
            val result = HashSet<String>()
            val l = getQueryableLayers()
            // Returns null both when no layer qualifies and when no crs is supported, so callers
            // never get an empty set.
            if (l.isEmpty()) return null
            // The root's crs is only collected when the root itself is queryable.
            l.forEach { li ->
                li.crs.forEach {
                    if (CrsRegistry.instance.isSupported(CacheDirProvider.epsgCodeOf(it))) result.add(it)
                }
            }
            return if (result.size > 0) result else null
        }

        override fun toString(): String {
            val sb = StringBuilder()
            if (mapFormats.isNotEmpty()) {
                sb.append("MapFormats:\t")
                for (format in mapFormats) {
                    sb.append("$format  ")
                }
            }
            // This line and the href lines are always written, so a null href prints as "null".
            sb.append("\n").append("getMapGetHref:\t ${mapGetHref}\n")
                    .append("getMapPostHref:\t ${mapPostHref}\n\n")
                    .append("Layer:\n" + rootLayer)
            return sb.toString()
        }
    }

    /**
     * The WMS service information
     */
    class WmsService {
        var name: String? = null
        var title: String? = null
        var abstractText: String? = null
        val keywords = ArrayList<String>()
        var onlineResource: String? = null
        var fees: String? = null
        var accessConstraints: String? = null
        var contactMail: String? = null

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("Name:\t$name").append("\n")
                    .append("Title:\t$title").append("\n")
                    .append("Abstract:\t${abstractText}").append("\n")

            if (!keywords.isEmpty()) {
                sb.append("Keywords:\t")
                for (k in keywords) {
                    sb.append("$k ")
                }
            }
            sb.append("\n")
                    .append("OnlineResource:\t${onlineResource}").append("\n")
                    .append("Fees:\t$fees").append("\n")
                    .append("ContactMail:\t${contactMail}").append("\n")
                    .append("AccessContstraints:\t${accessConstraints}").append("\n")
            return sb.toString()
        }
    }

    /**
     * @return A String with the simplified CapabilitiesDocument
     */

    override fun toString(): String {
        val sb = StringBuilder()
        // Each section is omitted entirely when its part is null, so an empty document gives "".
        if (service != null) {
            sb.append("Service:\n")
            sb.append("------------------------\n")
            sb.append(service?.toString())
            sb.append("\n")
            sb.append("\n")
        }

        if (capabilities != null) {
            sb.append("Capabilities:\n")
            sb.append("------------------------\n")
            sb.append(capabilities!!.toString())
            sb.append("\n")
        }
        return sb.toString()
    }

    companion object {
        /**
         * supportedImageFormats filters mapFormats against these exact strings.
         */
        val supportedImageTypes = listOf("image/png", "image/jpeg", "image/jpg")
    }
}
