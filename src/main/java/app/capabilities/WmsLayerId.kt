package app.capabilities

/** A layer of a WMS service: the service's [url] and the layer's name. */
data class WmsLayerId(val url: String, val layerName: String)
