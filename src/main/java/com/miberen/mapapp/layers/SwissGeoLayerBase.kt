package com.miberen.mapapp.layers

import android.content.Context
import com.miberen.mapapp.BaseTiledMapLayer
import com.miberen.mapapp.LayerOverlays
import com.miberen.mapapp.MapBounds
import com.miberen.mapapp.TileSource
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.model.BBox84
import app.wmts.CapabilitiesBuilder
import app.wmts.WmtsOverlayItem
import app.wmts.WmtsSourceConfig
import app.wmts.WmtsTileSource

/**
 * Base class for layers from https://www.geo.admin.ch/
 *
 * @param id layer ID
 * @param layerId layer ID as used in WMTS
 * @param name layer name
 * @param maxZoom max zoom level
 * @param alphaValue optional resource ID, -1 if none
 */
abstract class SwissGeoLayerBase(
    id: Int,
    private val layerId: String,
    name: String,
    maxZoom: Int,
    private val alphaValue: Int = -1
) : BaseTiledMapLayer(id, name, ".png", maxZoom, layerId) {

    /**
     * Read once at construction and returned for every boundingBox read.
     */
    override var boundingBox: BBox84? = MapBounds.getBounds()
    /**
     * A single capabilities document is shared by every subclass, and both createTileSource and
     * the WmtsOverlayItem fallback use it.
     */
    private val capabilitiesUrl = "https://wmts.geo.admin.ch/EPSG/3857/1.0.0/WMTSCapabilities.xml"

    /**
     * If fromUrl yields null, the let block is skipped and null is returned. Otherwise the return
     * inside let exits with the tile source. The tile matrix set id is the same for every
     * subclass, including those whose maxZoom is 12.
     */
    override fun createTileSource(): TileSource? {
        return CapabilitiesBuilder().fromUrl(capabilitiesUrl)?.let {
            return WmtsTileSource(WmtsSourceConfig(it, "3857_18", layerId))
        }
    }

    /**
     * -1 is the "none" default, and any other value is wrapped as it is. Subclasses that omit the
     * fifth argument therefore get null.
     */
    override fun getTileLayerConfig(ctx: Context): TiledMapLayer.Config? {
        return if (alphaValue != -1) {
            TiledMapLayer.Config(alphaValue)
        } else null
    }

    override fun getOverlayItems(ctx: Context): List<Any>? {
        val config = getTileLayerConfig(ctx)
        return if (config != null) {
            listOf(LayerOverlays.CopyrightOverlay(config))
        } else {
            listOf(WmtsOverlayItem(capabilitiesUrl, layerId))
        }
    }

    class SwissBasisKarteReliefMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swiss_basiskarte_relief,
        "ch.swisstopo.leichte-basiskarte_reliefschattierung",
        "swiss_basiskarte_relief",
        18,
        MenuStringIds.copyright_swiss_basiskarte_relief
    )

    class SwissBathy3DMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_bathy3d,
        "ch.swisstopo.swissbathy3d-reliefschattierung",
        "bathy3d",
        18,
        MenuStringIds.copyright_bathy3d
    ) {
        override fun getOverlayItems(ctx: Context): List<Any>? {
            val ol = mutableListOf<Any>()
            super.getOverlayItems(ctx)?.let {
                ol.addAll(it)
            }
            ol.add(
                LayerOverlays.LegendOverlay(
                    "legend_swissbathy3d.html",
                    "ch.swisstopo.swissbathy3d-reliefschattierung_de.png"
                )
            )

            return ol
        }
    }

    class SwissGelaendemodellSwissAltMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swiss_gelaendemodell_swissalt,
        "ch.swisstopo.swissalti3d-reliefschattierung",
        "swiss_gelaendemodell_swissalt",
        18,
        MenuStringIds.copyright_swiss_gelaendemodell_swissalt
    ) {
        /**
         * Sets an inherited flag to false for this layer only, while the other subclasses keep the
         * base value.
         */
        init {
            percentageMapBlackWhite = false
        }
    }

    /**
     * There is no fifth argument, so alphaValue stays -1 and the overlays fall back to the WMTS
     * overlay item.
     */
    class SwissGeocoverVectorMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_geologie_geocover,
        "ch.swisstopo.geologie-geocover",
        "geologie_geocover",
        18
    )

    class SwissGeologie500MapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_geologie_geologische_karte,
        "ch.swisstopo.geologie-geologische_karte",
        "geologie_geologische_karte",
        18,
        MenuStringIds.copyright_geologie_geologische_karte
    ) {
        override fun getOverlayItems(ctx: Context): List<Any>? {
            val ol = mutableListOf<Any>()
            super.getOverlayItems(ctx)?.let {
                ol.addAll(it)
            }
            ol.add(LayerOverlays.PdfLinkOverlay("https://www.brennpunkt-landschaft.ch/download/2287/GG15.pdf"))
            return ol
        }
    }

    class SwissGeologischerAtlasMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_geologie_geologischer_atlas,
        "ch.swisstopo.geologie-geologischer_atlas",
        "geologie_geologischer_atlas",
        18
    ) {
        override fun getOverlayItems(ctx: Context): List<Any>? {
            val ol = mutableListOf<Any>()
            super.getOverlayItems(ctx)?.let {
                ol.addAll(it)
            }
            ol.add(LayerOverlays.PdfLinkOverlay("https://www.brennpunkt-landschaft.ch/download/2287/GG15.pdf"))
            return ol
        }
    }

    class SwissHiksDufourMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_hiks_dufour,
        "ch.swisstopo.hiks-dufour",
        "hiks_dufour",
        18,
        MenuStringIds.copyright_hiks_dufour
    )

    class SwissImageMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swiss_swissimage,
        "ch.swisstopo.swissimage",
        "swiss_swissimage",
        18,
        MenuStringIds.copyright_swiss_swissimage
    )

    class SwissLandeskarte10kMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swiss_landeskarte_10k,
        "ch.swisstopo.landeskarte-farbe-10",
        "swiss_landeskarte_10k",
        18,
        MenuStringIds.copyright_swiss_landeskarte_10k
    )

    class SwissLandeskarte25kMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swiss_landeskarte_25k,
        "ch.swisstopo.pixelkarte-farbe-pk25.noscale",
        "swiss_landeskarte_25k",
        18,
        MenuStringIds.copyright_swiss_landeskarte
    )

    class SwissLandeskarte50kMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swiss_landeskarte_50k,
        "ch.swisstopo.pixelkarte-farbe-pk50.noscale",
        "swiss_landeskarte_50k",
        18,
        MenuStringIds.copyright_swiss_landeskarte
    )

    class SwissLandeskarteGrauMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swiss_landeskarte_grau,
        "ch.swisstopo.pixelkarte-grau",
        "swiss_landeskarte_grau",
        18,
        MenuStringIds.copyright_swiss_landeskarte_grau
    )

    class SwissLandeskarteWinterMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swiss_landeskarte_winter,
        "ch.swisstopo.pixelkarte-farbe-winter",
        "swiss_landeskarte_winter",
        18,
        MenuStringIds.copyright_swiss_landeskarte_winter
    )

    class SwissLuftbild1946MapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swissimage_product_1946,
        "ch.swisstopo.swissimage-product_1946",
        "swissimage-product_1946",
        18,
        MenuStringIds.copyright_swissimage_product_1946
    )

    /**
     * Max zoom is 12 here, as for SwissLuftraumSperrZonenMapsLayer, SwissMILPilotChartMapsLayer
     * and SwissSegelflugMapsLayer. Every other subclass uses 18.
     */
    class SwissLuftfahrtkarteICAOMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_luftfahrtkarte_icao,
        "ch.bazl.luftfahrtkarten-icao",
        "luftfahrtkarte_ICAO",
        12,
        MenuStringIds.copyright_luftfahrtkarte_icao
    )

    class SwissLuftraumSperrZonenMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_sperr_gefahrenzonenkarte,
        "ch.vbs.sperr-gefahrenzonenkarte",
        "sperr_gefahrenzonenkarte",
        12,
        MenuStringIds.copyright_sperr_gefahrenzonenkarte
    )

    class SwissMILPilotChartMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swissmilpilotschart,
        "ch.vbs.swissmilpilotschart",
        "swissmilpilotschart",
        12,
        MenuStringIds.copyright_swissmilpilotschart
    )

    class SwissOberflaechenmodellLFIMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_oberflaechenmodell_lfi,
        "ch.bafu.landesforstinventar-vegetationshoehenmodell_relief",
        "oberflaechenmodell_lfi",
        18,
        MenuStringIds.copyright_oberflaechenmodell_lfi
    )

    class SwissOberflaechenmodellSurfaceMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_oberflaechenmodell_swisssurface3d,
        "ch.swisstopo.swisssurface3d-reliefschattierung-multidirektional",
        "oberflaechenmodell_swissSURFACE3D",
        18,
        MenuStringIds.copyright_oberflaechenmodell_swisssurface3d
    )

    class SwissSegelflugMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_segelflugkarte,
        "ch.bazl.segelflugkarte",
        "segelflugkarte",
        12,
        MenuStringIds.copyright_segelflugkarte
    )

    class SwissSiegfriedMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_hiks_siegfried,
        "ch.swisstopo.hiks-siegfried",
        "hiks-siegfried",
        18,
        MenuStringIds.copyright_hiks_siegfried
    )

    class SwissTLMMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swiss_tlm,
        "ch.swisstopo.swisstlm3d-karte-farbe",
        "swiss_tlm",
        18,
        MenuStringIds.copyright_swiss_tlm
    )

    class SwissTopoMapsLayer : SwissGeoLayerBase(
        MenuStringIds.layer_swiss_topo_maps,
        "ch.swisstopo.pixelkarte-farbe",
        "swiss_topo_maps",
        18,
        MenuStringIds.copyright_swiss_topo_maps
    )
}
