/*
 * Holds three layout resource ids in mutable static fields, initialised from R.layout.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class Layouts {
    public static int overlay_list_item = R.layout.overlay_list_item;
    public static int activity_cache_root_selection = R.layout.activity_cache_root_selection;
    public static int webview = R.layout.webview;
}
