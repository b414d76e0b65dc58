package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class ViewIds {
    public static int body = R.id.body;
}
