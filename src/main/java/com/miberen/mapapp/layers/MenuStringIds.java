package com.miberen.mapapp.layers;

import com.miberen.mapapp.R;

/**
 * Holder of resource ids.
 */
public abstract class MenuStringIds {
    public static int layer_bathy3d = R.string.layer_bathy3d;
    public static int layer_geologie_geocover = R.string.layer_geologie_geocover;
    public static int layer_geologie_geologische_karte = R.string.layer_geologie_geologische_karte;
    public static int layer_geologie_geologischer_atlas = R.string.layer_geologie_geologischer_atlas;
    public static int layer_hiks_dufour = R.string.layer_hiks_dufour;
    public static int layer_hiks_siegfried = R.string.layer_hiks_siegfried;
    public static int layer_luftfahrtkarte_icao = R.string.layer_luftfahrtkarte_icao;
    public static int layer_oberflaechenmodell_lfi = R.string.layer_oberflaechenmodell_lfi;
    public static int layer_oberflaechenmodell_swisssurface3d = R.string.layer_oberflaechenmodell_swisssurface3d;
    public static int layer_segelflugkarte = R.string.layer_segelflugkarte;
    public static int layer_sperr_gefahrenzonenkarte = R.string.layer_sperr_gefahrenzonenkarte;
    public static int layer_swiss_basiskarte_relief = R.string.layer_swiss_basiskarte_relief;
    public static int layer_swiss_gelaendemodell_swissalt = R.string.layer_swiss_gelaendemodell_swissalt;
    public static int layer_swiss_landeskarte_10k = R.string.layer_swiss_landeskarte_10k;
    public static int layer_swiss_landeskarte_25k = R.string.layer_swiss_landeskarte_25k;
    public static int layer_swiss_landeskarte_50k = R.string.layer_swiss_landeskarte_50k;
    public static int layer_swiss_landeskarte_grau = R.string.layer_swiss_landeskarte_grau;
    public static int layer_swiss_landeskarte_winter = R.string.layer_swiss_landeskarte_winter;
    public static int layer_swiss_swissimage = R.string.layer_swiss_swissimage;
    public static int layer_swiss_tlm = R.string.layer_swiss_tlm;
    public static int layer_swiss_topo_maps = R.string.layer_swiss_topo_maps;
    public static int layer_swissimage_product_1946 = R.string.layer_swissimage_product_1946;
    public static int layer_swissmilpilotschart = R.string.layer_swissmilpilotschart;
    public static int copyright_bathy3d = R.string.copyright_bathy3d;
    public static int copyright_geologie_geologische_karte = R.string.copyright_geologie_geologische_karte;
    public static int copyright_hiks_dufour = R.string.copyright_hiks_dufour;
    public static int copyright_hiks_siegfried = R.string.copyright_hiks_siegfried;
    public static int copyright_luftfahrtkarte_icao = R.string.copyright_luftfahrtkarte_icao;
    public static int copyright_oberflaechenmodell_lfi = R.string.copyright_oberflaechenmodell_lfi;
    public static int copyright_oberflaechenmodell_swisssurface3d = R.string.copyright_oberflaechenmodell_swisssurface3d;
    public static int copyright_segelflugkarte = R.string.copyright_segelflugkarte;
    public static int copyright_sperr_gefahrenzonenkarte = R.string.copyright_sperr_gefahrenzonenkarte;
    public static int copyright_swiss_basiskarte_relief = R.string.copyright_swiss_basiskarte_relief;
    public static int copyright_swiss_gelaendemodell_swissalt = R.string.copyright_swiss_gelaendemodell_swissalt;
    public static int copyright_swiss_landeskarte = R.string.copyright_swiss_landeskarte;
    public static int copyright_swiss_landeskarte_10k = R.string.copyright_swiss_landeskarte_10k;
    public static int copyright_swiss_landeskarte_grau = R.string.copyright_swiss_landeskarte_grau;
    public static int copyright_swiss_landeskarte_winter = R.string.copyright_swiss_landeskarte_winter;
    public static int copyright_swiss_swissimage = R.string.copyright_swiss_swissimage;
    public static int copyright_swiss_tlm = R.string.copyright_swiss_tlm;
    public static int copyright_swiss_topo_maps = R.string.copyright_swiss_topo_maps;
    public static int copyright_swissimage_product_1946 = R.string.copyright_swissimage_product_1946;
    public static int copyright_swissmilpilotschart = R.string.copyright_swissmilpilotschart;
}
