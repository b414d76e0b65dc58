/*
 * Exposes four plural resource ids as static fields for code that reads them outside R.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class PluralIds {
    public static int tracks = R.plurals.tracks;
    public static int entries = R.plurals.entries;
    public static int folder_count = R.plurals.folder_count;
    public static int points = R.plurals.points;
}
