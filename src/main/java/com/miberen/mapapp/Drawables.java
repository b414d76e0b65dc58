package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class Drawables {
    public static int ic_back = R.drawable.ic_back;
}
