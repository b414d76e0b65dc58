/*
 * Holds two dimension resource ids in mutable static fields, initialised from R.dimen.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class MapDimenIds {
    public static int graticule_label_offset = R.dimen.graticule_label_offset;
    public static int label_inset = R.dimen.label_inset;
}
