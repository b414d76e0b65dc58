/*
 * Keeps the boolean resource ids for battery optimisation and online search.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class BoolRes {
    public static int ignoreBatteryOptimization = R.bool.ignoreBatteryOptimization;
    public static int onlineSearchEnabled = R.bool.onlineSearchEnabled;
}
