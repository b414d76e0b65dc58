/*
 * Returns the same BBox84 instance on every call, built once at class initialization from four
 * fixed numbers.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.BBox84;

/**
 * Fixed bounding box.
 */
public abstract class MapBounds {
    private static final BBox84 bounds = new BBox84(
            47.9163d, 10.6677d, 45.6755d, 5.7349d);

    public static final BBox84 getBounds() {
        return bounds;
    }
}
