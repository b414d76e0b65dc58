package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class AppDimens {
    public static int deviceIconSize = R.dimen.deviceIconSize;
}
