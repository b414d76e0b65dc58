package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class ArrayIds {
    public static int waypointIcons = R.array.waypointIcons;
    public static int routeColors = R.array.routeColors;
}
