package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class AppStrings {
    public static int msgPowerSaveMode = R.string.msgPowerSaveMode;
    public static int msgSystemCheck = R.string.msgSystemCheck;
}
