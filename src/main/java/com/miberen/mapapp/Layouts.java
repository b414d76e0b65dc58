package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class Layouts {
    public static int overlay_list_item = R.layout.overlay_list_item;
}
