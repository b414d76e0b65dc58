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
    public static int gpx_creator = R.string.gpx_creator;
    public static int text = R.string.text;
    public static int appName = R.string.app_name;
}
