package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class DimenIds {
    public static int reference_screen_size = R.dimen.reference_screen_size;
}
