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
    public static int bearingDistanceLabel = R.string.bearingDistanceLabel;
    public static int nominatimLabel = R.string.nominatimLabel;
    public static int contactMailName = R.string.contactMailName;
    public static int place_name = R.string.place_name;
    public static int waypoint = R.string.waypoint;
    public static int poi = R.string.poi;
    public static int nearby = R.string.nearby;
    public static int coordinate = R.string.coordinate;
    public static int distance = R.string.distance;
    public static int addedToFavorites = R.string.addedToFavorites;
    public static int removedFromFavorites = R.string.removedFromFavorites;
    public static int otherSuggestion = R.string.otherSuggestion;
    public static int onlineSearch = R.string.onlineSearch;
    public static int freeVersionLimitReached = R.string.freeVersionLimitReached;
    public static int gpx_creator = R.string.gpx_creator;
    public static int appName = R.string.app_name;
    public static int copy_items_msg = R.string.copy_items_msg;
    public static int delete = R.string.delete;
    public static int rename = R.string.rename;
    public static int details = R.string.details;
    public static int filter = R.string.filter;
    public static int show_on_map = R.string.show_on_map;
    public static int hide_from_map = R.string.hide_from_map;
    public static int export = R.string.export;
    public static int visibleLabel = R.string.visibleLabel;
    public static int hiddenDurationLabel = R.string.hiddenDurationLabel;
    public static int distanceFormat = R.string.distanceFormat;
    public static int lengthPrefix = R.string.lengthPrefix;
}
