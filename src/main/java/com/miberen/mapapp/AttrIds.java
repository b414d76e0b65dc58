/*
 * Keeps the SMZoomControls styleable array and the index of its zoomControlType attribute.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class AttrIds {
    public static int[] zoomControlsStyle = R.styleable.SMZoomControls;
    public static int zoomControlType = R.styleable.SMZoomControls_zoomControlType;
}
