package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class DrawableIds {
    public static int trackStart = R.drawable.ic_track_start;
    public static int trackEnd = R.drawable.ic_track_end;
    public static int waypointGreen = R.drawable.ic_waypoint_green;
    public static int icTypeFlag16 = R.drawable.ic_type_flag16;
    public static int icTypeFlag512 = R.drawable.ic_type_flag512;
    public static int icTypeDefault = R.drawable.ic_type_default;
    public static int icSourceFlag4 = R.drawable.ic_source_flag4;
    public static int icSourceFlag4096 = R.drawable.ic_source_flag4096;
    public static int icSourceDefault = R.drawable.ic_source_default;
    public static int icStatusFlag112 = R.drawable.ic_status_flag112;
    public static int icStatusFlag3584 = R.drawable.ic_status_flag3584;
    public static int icStatusDefault = R.drawable.ic_status_default;
    public static int icPriorityFlag32 = R.drawable.ic_priority_flag32;
    public static int icPriorityFlag512 = R.drawable.ic_priority_flag512;
    public static int icPriorityDefault = R.drawable.ic_priority_default;
    public static int icLevelFlag32 = R.drawable.ic_level_flag32;
    public static int icLevelFlag1024 = R.drawable.ic_level_flag1024;
    public static int icLevelDefault = R.drawable.ic_level_default;
    public static int icUnitFlag2 = R.drawable.ic_unit_flag2;
    public static int icUnitFlag256 = R.drawable.ic_unit_flag256;
    public static int icUnitFlag128 = R.drawable.ic_unit_flag128;
    public static int icUnitAlternate = R.drawable.ic_unit_alternate;
    public static int icUnitDefault = R.drawable.ic_unit_default;
    public static int actionIcon = R.drawable.ic_track_action;
    public static int currentPosition = R.drawable.ic_current_position;
}
