package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class MenuIds {
    public static int pointSelection = R.menu.point_selection;
}
