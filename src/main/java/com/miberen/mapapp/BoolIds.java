package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class BoolIds {
    public static int nav_drawer_flag = R.bool.nav_drawer_flag;
}
