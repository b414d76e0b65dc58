package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class Strings {
    public static int error = R.string.error;
    public static int back = R.string.back;
}
