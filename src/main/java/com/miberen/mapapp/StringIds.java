package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class StringIds {
    public static int turnLeftLabel = R.string.turnLeftLabel;
    public static int turnRightLabel = R.string.turnRightLabel;
    public static int turnSharpLeftLabel = R.string.turnSharpLeftLabel;
    public static int turnSharpRightLabel = R.string.turnSharpRightLabel;
    public static int turnSlightLeftLabel = R.string.turnSlightLeftLabel;
    public static int turnSlightRightLabel = R.string.turnSlightRightLabel;
    public static int continueLabel = R.string.continueLabel;
    public static int useRoundaboutLabel = R.string.useRoundaboutLabel;
    public static int finishLabel = R.string.finishLabel;
    public static int viaReachedLabel = R.string.viaReachedLabel;
    public static int keepLeftLabel = R.string.keepLeftLabel;
    public static int keepRightLabel = R.string.keepRightLabel;
    public static int permissionStorageTitle = R.string.permissionStorageTitle;
    public static int permissionStorageMessage = R.string.permissionStorageMessage;
    public static int text = R.string.text;
    public static int permissionLocationTitle = R.string.permissionLocationTitle;
    public static int permissionLocationMessage = R.string.permissionLocationMessage;
    public static int powerUsage = R.string.powerUsage;
    public static int app_name = R.string.app_name;
    public static int graticule = R.string.graticule;
    public static int graticule_dummy = R.string.graticule_dummy;
    public static int utm_grid = R.string.utm_grid;
    public static int altitude = R.string.altitude;
    public static int stringIdNoTask = R.string.stringIdNoTask;
    public static int stringIdCacheTitle = R.string.stringIdCacheTitle;
    public static int stringIdStop = R.string.stringIdStop;
    public static int stringIdRestart = R.string.stringIdRestart;
    public static int stringIdTaskFinishedOk = R.string.stringIdTaskFinishedOk;
    public static int stringIdTaskFinishedOther = R.string.stringIdTaskFinishedOther;
}
