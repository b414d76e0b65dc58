package com.miberen.mapapp.overlays

import android.content.Context
import app.coords.LogUtil
import app.coords.NetworkChecker
import com.miberen.mapapp.layers.MenuStringIds
import app.wmts.CapabilitiesBuilder
import app.wmts.WmtsOverlayItem
import app.wmts.WmtsSourceConfig
import app.wmts.WmtsTileSource
import com.miberen.mapapp.BaseTiledMapLayer
import com.miberen.mapapp.LayerOverlays
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.TileSource
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.model.BBox84

/**
 * Overlays coming from the geo.admin.ch site using WMTS
 */
abstract class SwissWMTSGeoOverlayBase private constructor(
    nameResId: Int,
    private val layerName: String,
    tileLayer: String,
    zoom: Int,
    private val tileLayerId: Int = -1
) : BaseTiledMapLayer(nameResId, tileLayer, ".png", zoom, layerName) {

    /**
     * Defaults to the shared MapBounds region; being a var, it can be replaced later.
     */
    override var boundingBox: BBox84? = MapBounds.getBounds()

    /**
     * Points at the capabilities XML rather than at a tile endpoint; the same string serves as the
     * capabilities source and as the overlay item's address.
     */
    private val baseUrl = "https://wmts.geo.admin.ch/EPSG/3857/1.0.0/WMTSCapabilities.xml"

    init {
        setOverlay(true)
    }

    /**
     * Return the tile source.
     */
    override fun createTileSource(): TileSource? {
        // Capabilities must be loaded before the source config can be built; if fromUrl returns
        // null, this method returns null too.
        val cap = CapabilitiesBuilder().fromUrl(baseUrl) ?: return null
        // The matrix-set id is a literal, so every subclass shares it and only layerName differs.
        return WmtsTileSource(WmtsSourceConfig(cap, "3857_18", layerName))
    }

    /**
     * Only adds logging; the URL comes unchanged from the superclass.
     */
    override fun getTileUrl(x: Long, y: Long, zoom: Int): String? {
        val baseUrl = super.getTileUrl(x, y, zoom)
        LogUtil.log("tileUrl: $baseUrl")
        return baseUrl
    }

    /**
     * -1 marks "no tile layer"; subclasses that pass a fifth argument get a Config wrapping that
     * id.
     */
    override fun getTileLayerConfig(ctx: Context): TiledMapLayer.Config? {
        return if (tileLayerId != -1) TiledMapLayer.Config(tileLayerId) else null
    }

    override fun getOverlayItems(ctx: Context): List<Any> {
        return if (NetworkChecker.isNetworkAvailable(ctx)) {
            listOf(WmtsOverlayItem(baseUrl, layerName))
        } else {
            getTileLayerConfig(ctx)?.let {
                listOf(LayerOverlays.CopyrightOverlay(it))
            } ?: listOf(WmtsOverlayItem(baseUrl, layerName))
        }
    }

    /**
     * Passes tileLayerId by name; the other subclasses with a tile layer pass it as the fifth
     * positional argument, which has the same effect.
     */
    class SwissEisenbahnOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissEisenbahn,
        "ch.swisstopo.swisstlm3d-eisenbahnnetz",
        "swisstlm3d_eisenbahnnetz",
        20,
        tileLayerId = MenuStringIds.swissEisenbahnTileLayer
    )

    class SwissBezirksgrenzenOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissBezirksgrenzen,
        "ch.swisstopo.swissboundaries3d-bezirk-flaeche.fill",
        "swissboundaries3d_bezirk_flaeche",
        20
    )

    class SwissGemeindegrenzenOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissGemeindegrenzen,
        "ch.swisstopo.swissboundaries3d-gemeinde-flaeche.fill",
        "swissboundaries3d_gemeinde_flaeche",
        20
    )

    class SwissCadastralWebMapOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissCadastralWebMap,
        "ch.kantone.cadastralwebmap-farbe",
        "cadastralwebmap_farbe",
        20
    )

    class SwissNames3DOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissNames3D,
        "ch.swisstopo.swissnames3d",
        "swissnames3d",
        20
    )

    class SwissRegioNamesOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissRegioNames,
        "ch.swisstopo.vec200-names-namedlocation",
        "vec200_names_namedlocation",
        20
    )

    class SwissProNatureSchutzgebieteOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissProNatureSchutzgebiete,
        "ch.pronatura.naturschutzgebiete",
        "pronatura_naturschutzgebiete",
        20
    )

    class SwissGewaesserNetzverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissGewaesserNetz,
        "ch.swisstopo.swisstlm3d-gewaessernetz",
        "swisstlm3d_gewaessernetz",
        20,
        MenuStringIds.swissGewaesserNetzTileLayer
    )

    class SwissOEVHaltestellenOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissOevHaltestellen,
        "ch.bav.haltestellen-oev",
        "bav_haltestellen_oev",
        20
    )

    class SwissAirAndHeliportsOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissAirAndHeliports,
        "ch.bazl.flugplaetze-heliports",
        "flugplaetze_heliports",
        20
    )

    class SwissHangneigung30Overlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissHangneigung30,
        "ch.swisstopo.hangneigung-ueber_30",
        "hangneigung_ueber_30",
        20,
        MenuStringIds.swissHangneigung30TileLayer
    )

    class SwissWanderwegeOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissWanderwege,
        "ch.swisstopo.swisstlm3d-wanderwege",
        "swiss_wanderwege",
        20,
        MenuStringIds.swissWanderwegeTileLayer
    )

    class SwissVelolandOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissVeloland,
        "ch.astra.veloland",
        "swiss_veloland",
        20,
        MenuStringIds.swissVelolandTileLayer
    )

    class SwissWanderlandOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissWanderland,
        "ch.astra.wanderland",
        "swiss_wanderland",
        20,
        MenuStringIds.swissWanderlandTileLayer
    )

    class SwissMTBLandOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissMtbLand,
        "ch.astra.mountainbikeland",
        "mountainbikeland",
        20,
        MenuStringIds.swissMtbLandTileLayer
    )

    class SwissSchneeSchuhRoutenOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissSchneeSchuhRouten,
        "ch.swisstopo-karto.schneeschuhrouten",
        "schneeschuhrouten",
        20,
        MenuStringIds.swissSchneeSchuhRoutenTileLayer
    )

    class SwissSchneeSchuhWandernOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissSchneeSchuhWandern,
        "ch.swisstopo.schneeschuhwandern",
        "schneeschuhwandern",
        20,
        MenuStringIds.swissSchneeSchuhWandernTileLayer
    )

    class SwissSkiRoutenOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissSkiRouten,
        "ch.swisstopo-karto.skitouren",
        "skitouren",
        20,
        MenuStringIds.swissSkiRoutenTileLayer
    )

    class SwissSkatingLandOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissSkatingLand,
        "ch.astra.skatingland",
        "skatingland",
        20,
        MenuStringIds.swissSkatingLandTileLayer
    )

    /**
     * Without a fifth argument this overlay keeps tileLayerId -1, so it has no tile-layer config
     * and gets the WMTS item from getOverlayItems even offline.
     */
    class SwissSeilbahnenOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissSeilbahnen,
        "ch.swisstopo.swisstlm3d-uebrigerverkehr",
        "swisstlm3d_uebrigerverkehr",
        20
    )

    class SwissStrassenUndWegeOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissStrassenUndWege,
        "ch.swisstopo.swisstlm3d-strassen",
        "swisstlm3d_strassen",
        20,
        MenuStringIds.swissStrassenUndWegeTileLayer
    )

    class SwissWildruhezonenOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissWildruhezonen,
        "ch.bafu.wrz-wildruhezonen_portal",
        "wrz-wildruhezonen_portal",
        20
    )

    /**
     * Adding an overlay means adding one more such class with its menu id, layer names, zoom and,
     * where needed, a tile-layer id; all behaviour comes from the base class.
     */
    class SwissWildtierSchutzgebieteOverlay : SwissWMTSGeoOverlayBase(
        MenuStringIds.swissWildtierSchutzgebiete,
        "ch.bafu.wrz-jagdbanngebiete_select",
        "wrz-jagdbanngebiete_select",
        20
    )
}
