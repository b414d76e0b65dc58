/*
 * Fetches a WMS GetCapabilities document over HTTP and streams it through a SAX handler into a
 * CapabilitiesDocument. readCapabilities may append the service and request parameters, then
 * resolves the host and detects the encoding. It opens the connection and feeds the decoded stream
 * to a fresh CapabilitiesHandler. The handler keeps boolean flags for the enclosing elements and a
 * text buffer that fills only while a start tag has switched capture on; end tags read that buffer
 * into the service section, the capability section or the current layer. Layers are tracked with a
 * stack and a depth counter, and any exception is logged and yields null.
 */
package app.capabilities

import app.capabilities.CapabilitiesDocument.Capabilities
import app.coords.HttpRequestHelper
import app.coords.LogUtil
import app.coords.XmlBuilder
import app.geo.Filter
import com.miberen.mapapp.CacheDirProvider
import com.miberen.mapapp.HostSettings
import com.miberen.mapapp.model.BBox84
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads WMS capabilities and returns it in an internal 'Capabilities' data-model.
 */
class WmsCapabilitiesReader {
    /**
     * Each call first lets HttpRequestHelper append whatever separator it chooses and then appends
     * the token, so two calls add two parameters in order.
     */
    private fun appendSeparated(baseUrl: StringBuilder, token: String) {
        HttpRequestHelper.appendSeparator(baseUrl)
        baseUrl.append(token)
    }

    @Throws(ParserConfigurationException::class, SAXException::class)
    private fun createSaxParser(): SAXParser {
        val factory = SAXParserFactory.newInstance()
        // The handler matches on localName only, and a SAX parser that is not namespace aware may
        // report an empty localName, which would match no branch.
        factory.isNamespaceAware = true
        factory.isValidating = false
        return factory.newSAXParser()
    }

    /**
     * Read from WMS server.
     *
     * @param uriString the URL to read the file from.
     * @return [CapabilitiesDocument] or `null`.
     */
    fun readCapabilities(uriString: String, addParams: Boolean = true): CapabilitiesDocument? {
        // urlStr holds the URL with any added parameters but before host resolution, and that form
        // is what gets stored on the result.
        var urlStr = uriString
        try {
            if (addParams) {
                val sb = StringBuilder(uriString)

                // Only the Service parameter is checked, so a URL that already has Service gets no
                // Request parameter added either. For example, a bare endpoint gets Service=WMS
                // and then Request=GetCapabilities, each after its own separator.
                if (!HttpRequestHelper.hasParam(uriString, "Service")) {
                    appendSeparated(sb, "Service=WMS")
                    appendSeparated(sb, "Request=GetCapabilities")
                }

                urlStr = sb.toString()
            }

            val handler = CapabilitiesHandler()
            // Host resolution applies only to the URL that is fetched, not to the urlStr kept on
            // the result.
            val url = URL(HostSettings.resolve(urlStr))
            // The encoding must be known before the InputStreamReader is built, because the reader
            // decodes with it from the first byte.
            val encoding = XmlBuilder.detectEncodingFromUrl(url)

            // A URL whose connection is not HTTP fails this cast and ends in the catch below, so
            // the method returns null.
            val connection = url.openConnection() as HttpURLConnection
            try {
                // use closes the reader, and the outer finally disconnects even when parsing
                // throws.
                InputStreamReader(connection.inputStream, encoding).use { isr ->
                    val inSrc = InputSource(isr)
                    val parser = createSaxParser()
                    parser.parse(inSrc, handler)
                }
            } finally {
                connection.disconnect()
            }

            // The handler creates this document when it is constructed, so it is never null here,
            // but its service and capability sections stay null if those elements never started.
            val result = handler.capabilities
            result.url = urlStr

            return result
        } catch (e: Exception) {
            // Errors raised inside the handler during parsing, such as a non-numeric coordinate,
            // end here too. The partly filled document is then dropped.
            LogUtil.logExceptionTagged(e)
        }

        return null
    }

    /**
     * A single instance handles exactly one parse, since none of its state is reset between
     * documents.
     */
    private class CapabilitiesHandler : DefaultHandler() {
        val capabilities = CapabilitiesDocument()
        /**
         * rootLayer is the Layer that opened at depth 0, and it serves as the parent of every
         * later nested layer.
         */
        private var rootLayer: Capabilities.LayerInfo? = null
        private var currLayer: Capabilities.LayerInfo? = null
        /**
         * openLayers is a stack of the Layer elements not yet closed, and its top is the layer
         * that currLayer is restored to when a nested layer ends.
         */
        private val openLayers = mutableListOf<Capabilities.LayerInfo>()
        private var inAttribution = false

        private val textBuffer = StringBuilder()
        /**
         * Capture turns on in startElement for text-bearing elements and turns off at every end
         * tag. Text that follows a closed child inside its parent is therefore not collected.
         */
        private var captureCharacters = false

        private var inService = false
        private var inLayerName = false
        private var inLayerTitle = false
        private var inAbstract = false
        private var inKeywordList = false
        private var inKeyword = false
        private var inGet = false
        private var inPost = false
        private var inOnlineResource = false
        private var inContactEmail = false
        private var inFees = false
        private var inAccessConstraints = false
        private var inCapability = false
        private var inRequest = false
        private var inGetMap = false
        private var inFormat = false

        private var layerDepth = 0
        private var inStyle = false
        private var inLegendUrl = false
        private var inSrs = false
        private var inWmtException = false
        private var inServiceException = false
        private var inGeoBox = false

        /**
         * Each bound starts at 0.0 and keeps its last value until the next matching element
         * overwrites it.
         */
        private var northBoundLatitude = 0.0
        private var southBoundLatitude = 0.0
        private var eastBoundLongitude = 0.0
        private var westBoundLongitude = 0.0

        private fun readText(): String {
            // The buffer may hold several characters() chunks plus surrounding whitespace, so the
            // result is trimmed.
            return textBuffer.toString().trim()
        }

        // external entities and DTDs are never loaded
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
            return InputSource(StringReader(""))
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // A parser may deliver one text node in several calls, which is why chunks are
            // appended rather than assigned.
            if (captureCharacters) {
                textBuffer.append(ch, start, length)
            }
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            when (localName) {
                "Request" -> {
                    inRequest = false
                }
                "northBoundLatitude" -> {
                    if (inGeoBox) {
                        northBoundLatitude = readText().toDouble()
                    }
                }
                "Service" -> {
                    inService = false
                }
                "EX_GeographicBoundingBox" -> {
                    // BBox84 takes its arguments as north, east, south, west, the same order used
                    // for LatLonBoundingBox below.
                    val filter = BBox84(
                        northBoundLatitude,
                        eastBoundLongitude,
                        southBoundLatitude,
                        westBoundLongitude
                    )
                    currLayer?.boundingBox = filter

                    // The layer's filter is rebuilt from this box. Whichever of this element and a
                    // BoundingBox comes last inside the layer decides the filter.
                    currLayer?.filter = Filter().fromBox(filter)
                    inGeoBox = false
                }
                "ContactElectronicMailAddress" -> {
                    if (inService) {
                        capabilities.service?.contactMail = readText()
                    }
                    inContactEmail = false
                }
                "OnlineResource" -> {
                    inOnlineResource = false
                }
                "LegendURL" -> {
                    inLegendUrl = false
                }
                "CRS",
                "SRS" -> {
                }
                "Get" -> {
                    inGet = false
                }
                "Fees" -> {
                    if (inService) {
                        capabilities.service?.fees = readText()
                    }
                    inFees = false
                }
                "Name" -> {
                    // Outside Service, a Name counts only inside a layer. Inside a Style, it is
                    // stored as the metadata href instead of the layer name.
                    if (inService) {
                        capabilities.service?.name = readText()
                    } else if (layerDepth > 0) {
                        if (inStyle){
                            currLayer?.metadata?.href = readText()
                        }else{
                            currLayer?.let { it.name = readText() }
                        }

                    }
                    inLayerName = false
                }
                "Post" -> {
                    inPost = false
                }
                "Layer" -> {
                    // The closing layer receives its parent's CRS list, and currLayer moves back
                    // to the enclosing open layer.
                    openLayers.lastOrNull()?.let { layerInfo ->
                        openLayers.removeAt(openLayers.lastIndex)
                        // Only nested layers have a parent, so the root keeps just its own list.
                        // For example, a root with CRS:4326 and a child with CRS:3857 leaves the
                        // child with [CRS:3857, CRS:4326], and a code listed by both appears
                        // twice.
                        layerInfo.parent?.let {parentLayer ->
                            layerInfo.crs.addAll(parentLayer.crs)
                        }
                    }
                    // After the root layer closes, the stack is empty and currLayer becomes null.
                    currLayer = openLayers.lastOrNull()
                    layerDepth--
                }
                "Style" -> {
                    inStyle = false
                }
                "Attribution" -> {
                    inAttribution = false
                }
                "Title" -> {
                    if (inService) {
                        capabilities.service?.title = readText()
                    } else if (layerDepth > 0 && !inAttribution) {
                        if (inStyle){
                            currLayer?.metadata?.mimeType = readText()
                        }else{
                            currLayer?.let { it.title = readText() }
                        }
                    }
                    inLayerTitle = false
                }
                "ServiceException" -> {
                    capabilities.version = readText()
                    inServiceException = false
                }
                "KeywordList" -> {
                    inKeywordList = false
                }
                "AccessConstraints" -> {
                    if (inService) {
                        capabilities.service?.accessConstraints = readText()
                    }
                    inAccessConstraints = false
                }
                "MinScaleDenominator" -> {
                    // The scale denominators are stored as untrimmed-to-number strings under fixed
                    // keys, unlike ScaleHint, which is stored as doubles.
                    currLayer?.putString("MinScaleDenominator", readText())
                }
                "Keyword" -> {
                    if (inService) {
                        capabilities.service?.keywords?.add(readText())
                    } else if (layerDepth > 0) {
                        // Keywords found inside a layer are collected into that layer's styles
                        // list.
                        currLayer?.styles?.add(readText())
                    }
                    inKeyword = false
                }
                "MaxScaleDenominator" -> {
                    currLayer?.putString("MaxScaleDenominator", readText())
                }
                "eastBoundLongitude" -> {
                    if (inGeoBox) {
                        eastBoundLongitude = readText().toDouble()
                    }
                }
                "Capability" -> {
                    inCapability = false
                }
                "southBoundLatitude" -> {
                    if (inGeoBox) {
                        southBoundLatitude = readText().toDouble()
                    }
                }
                "westBoundLongitude" -> {
                    if (inGeoBox) {
                        westBoundLongitude = readText().toDouble()
                    }
                }
                "WMTException" -> {
                    capabilities.version = readText()
                    inWmtException = false
                }
                "Abstract" -> {
                    if (inService) {
                        capabilities.service?.abstractText = readText()
                    } else if (layerDepth > 0) {
                        currLayer?.abstractText = readText()
                    }
                    inAbstract = false
                }
                "Format" -> {
                    // A Format under GetMap is added to the map format list. A Format inside a
                    // LegendURL within a Style becomes the legend property name, and any other
                    // Format is ignored.
                    if (inGetMap) {
                        capabilities.capabilities?.mapFormats?.add(readText())
                    } else if (inStyle && inLegendUrl) {
                        currLayer?.metadata?.property?.name = readText()
                    }
                    inFormat = false
                }
                "GetMap" -> {
                    inGetMap = false
                }
            }

            // CRS and SRS are handled after the when block. Each one inside a layer is appended to
            // the current layer's CRS list.
            if (localName == "CRS" || localName == "SRS") {
                if (layerDepth > 0) {
                    currLayer?.crs?.add(readText())
                }
                inSrs = false
            }

            captureCharacters = false
        }

        override fun startElement(
            uri: String,
            localName: String,
            qName: String,
            atts: Attributes
        ) {
            when (localName) {
                "Request" -> {
                    inRequest = true
                }
                "WMT_MS_Capabilities",
                "WMS_Capabilities" -> {
                    // The root element's version attribute is stored in capabilities.version.
                    capabilities.version = atts.getValue("version")
                }
                "northBoundLatitude",
                "southBoundLatitude",
                "eastBoundLongitude",
                "westBoundLongitude",
                "MinScaleDenominator",
                "MaxScaleDenominator" -> {
                    captureCharacters = true
                }
                "EX_GeographicBoundingBox" -> {
                    inGeoBox = true
                }
                "Service" -> {
                    // A new service object replaces any earlier one, so only the last Service
                    // element's data survives.
                    capabilities.service = CapabilitiesDocument.WmsService()
                    inService = true
                }
                "ContactElectronicMailAddress" -> {
                    captureCharacters = true
                    inContactEmail = true
                }
                "OnlineResource" -> {
                    // The attribute is looked up by its qualified name, so a value is found only
                    // when the document uses the literal xlink prefix.
                    val resource = atts.getValue("xlink:href")
                    if (inService) {
                        capabilities.service?.onlineResource = resource
                    } else if (inGetMap) {

                        // Within GetMap, the enclosing Get or Post element decides which href is
                        // set, and a resource under neither is ignored.
                        if (inGet) {
                            capabilities.capabilities?.mapGetHref = resource
                        } else if (inPost) {
                            capabilities.capabilities?.mapPostHref = resource
                        }
                    } else if (inStyle && inLegendUrl) {
                        currLayer?.metadata?.property?.value = resource
                    }

                    inOnlineResource = true
                }
                "LegendURL" -> {
                    // The new property is attached only if a Style has already given the layer
                    // metadata; otherwise the safe call skips it.
                    currLayer?.metadata?.property = Capabilities.Property()
                    inLegendUrl = true
                }
                "CRS",
                "SRS" -> {
                    captureCharacters = true
                    inSrs = true
                }
                "Get" -> {
                    inGet = true
                }
                "Fees" -> {
                    captureCharacters = true
                    inFees = true
                }
                "Name" -> {
                    captureCharacters = true
                    inLayerName = true
                }
                "Post" -> {
                    inPost = true
                }
                "LatLonBoundingBox" -> {
                    if (layerDepth > 0) {
                        // LatLonBoundingBox is mapped as maxy north, maxx east, miny south, minx
                        // west. For example, minx=-10 miny=40 maxx=5 maxy=55 gives BBox84(55, 5,
                        // 40, -10).
                        val minX = atts.getValue("minx").toDouble()
                        val maxX = atts.getValue("maxx").toDouble()
                        val minY = atts.getValue("miny").toDouble()
                        val maxY = atts.getValue("maxy").toDouble()
                        currLayer?.boundingBox = BBox84(maxY, maxX, minY, minX)
                    }
                }
                "Layer" -> {
                    if (layerDepth == 0) {
                        rootLayer = Capabilities.LayerInfo()
                        currLayer = rootLayer

                        // Inside apply, rootLayer refers to the capability section's property, so
                        // the new root is attached there. It stays unattached if no Capability
                        // element has started.
                        capabilities.capabilities?.apply { rootLayer = currLayer }
                    } else {
                        // nested layers are all attached to the root layer
                        Capabilities.LayerInfo().apply {
                            // Depth is not kept in the tree, so a layer two levels down is still a
                            // direct child of the root. The openLayers stack alone restores
                            // currLayer when it closes.
                            parent = rootLayer
                            capabilities.capabilities?.rootLayer?.children?.add(this)
                            currLayer = this
                        }
                    }

                    // Pushing here pairs with the pop in endElement, which keeps currLayer aligned
                    // with the innermost open layer.
                    currLayer?.let { openLayers.add(it) }
                    layerDepth++
                }
                "Attribution" -> {
                    inAttribution = true
                }
                "Style" -> {
                    inStyle = true
                    // Each Style replaces the layer's metadata, so only the last style's name,
                    // title and legend remain.
                    currLayer?.metadata =  Capabilities.OnlineResource()
                }
                "Title" -> {
                    captureCharacters = true
                    inLayerTitle = true
                }
                "ScaleHint" -> {
                    if (layerDepth > 0) {
                        val minS = atts.getValue("min")
                        val maxS = atts.getValue("max")
                        // Both bounds must be present before anything is stored. A non-numeric
                        // bound is logged and skipped without stopping the parse, unlike the
                        // geographic bounds.
                        if (minS != null && maxS != null) {
                            try {
                                currLayer?.apply {
                                    putDouble("ScaleHintMin", minS.trim().toDouble())
                                    putDouble("ScaleHintMax", maxS.trim().toDouble())
                                    putBoolean("ScaleHint", true)
                                }
                            } catch (e: NumberFormatException) {
                                LogUtil.logExceptionTagged(e)
                            }
                        }
                    }
                    inWmtException = true
                }
                "ServiceException" -> {
                    inServiceException = true
                }
                "KeywordList" -> {
                    if (inService) {
                        // Clearing at the start of each service KeywordList means a later list
                        // replaces an earlier one instead of adding to it.
                        capabilities.service?.keywords?.clear()
                    }
                    inKeywordList = true
                }
                "BoundingBox" -> {
                    if (layerDepth > 0) {
                        // The SRS attribute takes precedence, and CRS is read only when no SRS
                        // attribute is present.
                        val crs = if (atts.getIndex("SRS") != -1)
                            atts.getValue("SRS")
                        else
                            atts.getValue("CRS")

                        val crsId = CacheDirProvider.epsgCodeOf(crs)

                        // Filter arguments are given in the order minx, miny, maxx, maxy, followed
                        // by the CRS id.
                        val filter84 = Filter(
                            atts.getValue("minx").toDouble(),
                            atts.getValue("miny").toDouble(),
                            atts.getValue("maxx").toDouble(),
                            atts.getValue("maxy").toDouble(),
                            crsId
                        )
                        // Each BoundingBox overwrites the layer filter, so with several boxes the
                        // last one in the document wins.
                        currLayer?.filter = filter84
                    }
                }
                "AccessConstraints" -> {
                    captureCharacters = true
                    inAccessConstraints = true
                }
                "Keyword" -> {
                    captureCharacters = true
                    inKeyword = true
                }
                "Capability" -> {
                    // A new capability section replaces any earlier one, along with its map
                    // formats, hrefs and root layer.
                    capabilities.capabilities = Capabilities()
                    inCapability = true
                }
                "WMTException" -> {
                    inWmtException = true
                }
                "Abstract" -> {
                    captureCharacters = true
                    inAbstract = true
                }
                "Format" -> {
                    captureCharacters = true
                    inFormat = true
                }
                "GetMap" -> {
                    inGetMap = true
                }
            }
            if (captureCharacters) {
                // The buffer is emptied right after capture is enabled, so the text read at the
                // matching end tag starts with this element's own content.
                textBuffer.clear()
            }
        }
    }
}
