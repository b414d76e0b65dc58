/*
 * A tiled map layer that fetches tiles from a WMS server. initLayer requires a WmsInitConfig and
 * reads its WmsExtra: the bounds, capabilities URL and layer names are stored, and a
 * WmsRequestBuilder is wrapped in a WmsClient. getTileUrl then asks that client for a GetMap URL
 * for each tile inside the bounds. WmsExtra turns its settings into JSON and back, so a layer's
 * setup can be stored and rebuilt later. Until initLayer runs, wmsRequest is null and no tile URLs
 * are produced.
 */
package com.miberen.mapapp

import android.content.Context
import com.miberen.mapapp.model.BBox84
import org.json.JSONException
import org.json.JSONObject
import proj.ProjectionBoundsParser
import app.coords.LogUtil
import app.capabilities.BboxCalculator
import app.capabilities.WmsClient
import app.capabilities.WmsLayerId
import app.capabilities.WmsRequestBuilder
import app.capabilities.WmsVersion

/**
 * Implementation of a WMS service
 */
open class CustomWMSTiledMapLayer : FilterableTileLayer() {

    /**
     * Starts as the whole world and is replaced by the configured bbox in initLayer.
     */
    override var boundingBox: BBox84? = BBox84.WORLD
        set

    /**
     * Null until initLayer, so getTileUrl returns null before then.
     */
    var wmsRequest: WmsClient? = null

    var layerNames: String? = null
        private set

    /**
     * URL of the GetCapabilities document, if any.
     */
    private var capsUrl: String? = null

    /**
     * The type check comes before super.initLayer, so a wrong config fails before any base setup.
     */
    override fun initLayer(ctx: Context, initConfig: TiledMapLayer.InitConfig, errorReport: ErrorReporter?) {
        if (initConfig !is WmsInitConfig) throw IllegalArgumentException("initConfig must be of type WMSTCInitConfig!!")

        super.initLayer(ctx, initConfig, errorReport)

        val wmsExtra = initConfig.wmsExtra
        name = initConfig.label

        this.boundingBox = wmsExtra.bbox
        this.capsUrl = wmsExtra.capsUrl
        this.layerNames = wmsExtra.layerNames
        val thisRequest = WmsRequestBuilder(WmsVersion.from(wmsExtra.wmsVersion), wmsExtra.getMapUrl, wmsExtra.crsType, wmsExtra.layerNames, wmsExtra.imgFormat, wmsExtra.styles)
        thisRequest.transparent(wmsExtra.transparent)
        wmsRequest = WmsClient(thisRequest)
        // The init block marks a new layer ready; this keeps it ready once the request is
        // configured.
        setReady(true)
    }

    /**
     * Returns null for tiles outside the bounds or before init; the width and height passed are
     * both tileSize, so requests are square.
     */
    override fun getTileUrl(tx: Long, ty: Long, zoomLevel: Int): String? {
        return if (isTileInBounds(tx, ty, zoomLevel)) {
            val wmsUrl = wmsRequest?.buildGetMapUrl(tx, ty, zoomLevel, tileSize, tileSize)
            LogUtil.log("wmsUrl: $wmsUrl")
            wmsUrl
        } else {
            null
        }
    }

    override fun getTilePath(tileX: Long, tileY: Long, zoomLevel: Int): String {
        val rv = super.getTilePath(tileX, tileY, zoomLevel)
        LogUtil.log("wmsLocalName: $rv")
        return rv
    }

    /**
     * Returns null when either capsUrl or layerNames is missing; of the parsed names only the
     * first is used, so the list has at most one entry.
     */
    override fun getLayerList(ctx: Context): List<WmsLayerId>? {
        val ln = capsUrl ?: return null
        val layerNames = this.layerNames ?: return null
        val splitted = BboxCalculator.parseLayerNames(layerNames)
        return listOf(WmsLayerId(ln, splitted.first()))
    }

    class WmsExtra(
            val wmsVersion: String,
            val crsType: Int,
            val capsUrl: String?,
            val getMapUrl: String,
            var layerNames: String,
            val styles: String,
            val imgFormat: String,
            val projBounds: ProjectionBoundsParser,
            val bbox: BBox84) : LayerExtra() {

        /**
         * Not a constructor parameter; it defaults to false and fromJson sets it after
         * construction.
         */
        var transparent: Boolean = false

        /**
         * capsUrl is left out when null; projBounds and bbox are stored as strings by their own
         * serializers, which fromJson parses back.
         */
        override fun toJson(): String {
            val jo = JSONObject()
            jo.put("wmsVersion", wmsVersion)
            jo.put("crsType", crsType)
            if (capsUrl != null) {
                jo.put("capsUrl", capsUrl)
            }
            jo.put("getMapUrl", getMapUrl)
            jo.put("layerNames", layerNames)
            jo.put("styles", styles)
            jo.put("imgFormat", imgFormat)
            jo.put("transparent", transparent)
            jo.put("projBounds", projBounds.serialize())
            jo.put("bbox84", bbox.toDelimitedString())
            return jo.toString()
        }

        companion object {
            /**
             * Returns null for null input, a missing mandatory key, projBounds that will not
             * parse, or any JSONException.
             */
            fun fromJson(json: String?): WmsExtra? {
                if (json == null) {
                    return null
                }

                try {
                    val jo = JSONObject(json)

                    // check mandatory fields
                    if (!jo.has("wmsVersion") || !jo.has("crsType")
                            || !jo.has("layerNames") || !jo.has("getMapUrl") || !jo.has("imgFormat")) {
                        return null
                    }

                    val projBounds = ProjectionBoundsParser.parse(jo.getString("projBounds"))
                            ?: return null

                    val rv = WmsExtra(
                            jo.getString("wmsVersion"),
                            jo.getInt("crsType"),
                            when (jo.has("capsUrl")) {
                                true -> jo.getString("capsUrl")
                                else -> null
                            },
                            jo.getString("getMapUrl"),
                            jo.getString("layerNames"),
                            when (jo.has("styles")) {
                                // A missing styles key becomes the empty string rather than null.
                                true -> jo.getString("styles")
                                false -> ""
                            },
                            jo.getString("imgFormat"),
                            projBounds,
                            BBox84.parse(jo.getString("bbox84"))
                    )

                    // Optional; when absent, the default false stays.
                    if (jo.has("transparent")) {
                        rv.transparent = jo.getBoolean("transparent")
                    }

                    return rv

                } catch (e: JSONException) {
                    LogUtil.logException(e)
                }

                // Reached only after a JSONException.
                return null
            }
        }
    }

    /**
     * Config object to init this WMS Layer
     */
    class WmsInitConfig(
            val wmsExtra: WmsExtra,
            label: String,
            localCacheName: String,
            cacheFolder: String,
            minZoom: Int,
            maxZoom: Int,
            tileSize: Int = 256,
            cacheEnabled: Boolean = false
    ) : TiledMapLayer.InitConfig(wmsExtra.getMapUrl, label, localCacheName, cacheFolder, minZoom, maxZoom, tileSize, true, cacheEnabled)

    /**
     * Runs at construction, before initLayer, so a new instance already reports ready.
     */
    init {
        setReady(true)
    }
}
