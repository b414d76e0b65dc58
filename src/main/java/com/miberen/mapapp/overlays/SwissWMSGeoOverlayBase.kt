/*
 * Base for overlay layers drawn from the geo.admin.ch WMS server, where each nested subclass only
 * fixes a menu string id, a WMS layer name, a tile-layer name and zoom 20. The private constructor
 * means only these nested classes can extend it. Images come from a WmsClient requesting PNG in
 * WMS 1.3.0 for EPSG:3857, while feature-info queries go to the same server and layer and are
 * parsed from JSON. The init block marks every instance as an overlay.
 */
package com.miberen.mapapp.overlays

import android.content.Context
import app.capabilities.JsonFeaturesParser
import app.capabilities.WmsClient
import app.capabilities.WmsFeatureInfoRequest
import app.capabilities.WmsLayerId
import app.capabilities.WmsRequestBuilder
import app.capabilities.WmsVersion
import app.coords.LogUtil
import com.miberen.mapapp.layers.MenuStringIds
import app.tiles.TileSourceInfo
import com.miberen.mapapp.BaseTiledMapLayer
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.TileSource
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.model.BBox84

/**
 * Overlays coming from the geo.admin.ch site using WMS
 */
abstract class SwissWMSGeoOverlayBase private constructor(
    nameResId: Int,
    private val layerName: String,
    tileLayer: String,
    zoom: Int,
    private val tileLayerId: Int = -1
) : BaseTiledMapLayer(nameResId, tileLayer, ".png", zoom, layerName) {

    override var boundingBox: BBox84? = MapBounds.getBounds()

    private val baseUrl = "https://wms.geo.admin.ch"

    init {
        setOverlay(true)
    }

    /**
     * Built at construction from layerName, so each subclass queries exactly the layer it draws;
     * the URL literal matches baseUrl.
     */
    override val tileSourceInfo: TileSourceInfo? = WmsFeatureInfoRequest(
        WmsVersion.V1_3_0,
        3857,
        "https://wms.geo.admin.ch",
        layerName,
        WmsFeatureInfoRequest.OutFormat.JSON,
        JsonFeaturesParser()
    )

    /**
     * Return the tile source.
     */
    override fun createTileSource(): TileSource? {
        // A new client is built on each call, asking for PNG to match the ".png" extension given
        // to the superclass.
        val builder = WmsRequestBuilder(WmsVersion.V1_3_0, baseUrl, 3857, layerName, "image/png")
        return WmsClient(builder)
    }

    /**
     * Only adds logging; the URL itself comes unchanged from the superclass.
     */
    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? {
        val baseUrl = super.getTileUrl(x, y, zoom)
        LogUtil.log("tileUrl: $baseUrl")
        return baseUrl
    }

    /**
     * -1 means no tile-layer config; no WMS subclass passes tileLayerId, so this returns null for
     * each of them.
     */
    override fun getTileLayerConfig(ctx: Context): TiledMapLayer.Config? {
        return if (tileLayerId != -1) TiledMapLayer.Config(tileLayerId) else null
    }

    /**
     * The item is returned whatever the network state, unlike the WMTS overlays.
     */
    override fun getOverlayItems(ctx: Context): List<WmsLayerId> {
        return listOf(WmsLayerId(baseUrl, layerName))
    }

    class SwissSperrungenWanderwegOverlay : SwissWMSGeoOverlayBase(
        MenuStringIds.swissSperrungenWanderweg,
        "ch.astra.wanderland-sperrungen_umleitungen",
        "wanderland_sperrungen_umleitungen",
        20
    )

    class SwissSperrungenVeloOverlay : SwissWMSGeoOverlayBase(
        MenuStringIds.swissSperrungenVelo,
        "ch.astra.veloland-sperrungen_umleitungen",
        "veloland_sperrungen_umleitungen",
        20
    )

    class SwissSperrungenMTBOverlay : SwissWMSGeoOverlayBase(
        MenuStringIds.swissSperrungenMtb,
        "ch.astra.mountainbikeland-sperrungen_umleitungen",
        "mountainbikeland-sperrungen_umleitungen",
        20
    )

    class SwissSchiessUndGefahrenzonenOverlay : SwissWMSGeoOverlayBase(
        MenuStringIds.swissSchiessUndGefahrenzonen,
        "ch.vbs.schiessanzeigen",
        "schiessanzeigen",
        20
    ) {

        init {
            setOpacity(71f)
        }

    }

    class SwissHindernisBegrenzungsflaechenAirOverlay : SwissWMSGeoOverlayBase(
        MenuStringIds.swissHindernisBegrenzungsflaechenAir,
        "ch.bazl.hindernisbegrenzungsflaechen-kataster",
        "hindernisbegrenzungsflaechen_kataster",
        20
    )

    class SwissFlugplatzHindernisseOverlay : SwissWMSGeoOverlayBase(
        MenuStringIds.swissFlugplatzHindernisse,
        "ch.bazl.luftfahrthindernis-klein",
        "luftfahrthindernis",
        20
    )
}
