package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class LayoutIds {
    public static int layoutIdCacheMapBBox = R.layout.cache_map_bbox;
}
