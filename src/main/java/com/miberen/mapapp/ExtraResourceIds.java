package com.miberen.mapapp;

/**
 * Holder of an extra resource id.
 */
public abstract class ExtraResourceIds {
    /**
     * Not final. At 64234 above the highest ResourceIds value, it falls in no run there.
     */
    public static int resourceIdExtraA = 2131361865;
}
