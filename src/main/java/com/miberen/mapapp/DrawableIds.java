/*
 * Public static fields, each starting as one R.drawable resource id, so code can refer to icons
 * through this class. The fields are not final, so any code may assign one, and readers see the id
 * stored last.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class DrawableIds {
    /**
     * trackStart and trackEnd hold ic_track_start and ic_track_end; the field names drop the ic_
     * prefix and use camel case.
     */
    public static int trackStart = R.drawable.ic_track_start;
    public static int trackEnd = R.drawable.ic_track_end;
    public static int waypointGreen = R.drawable.ic_waypoint_green;
    /**
     * The icType, icSource, icStatus, icPriority, icLevel and icUnit fields each hold the drawable
     * with the same name in snake case, e.g. icTypeFlag16 holds ic_type_flag16. The numbers in the
     * names are kept as they stand.
     */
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
    /**
     * icUnitAlternate holds ic_unit_alternate. The unit group has five fields; each of the other
     * groups has three.
     */
    public static int icUnitAlternate = R.drawable.ic_unit_alternate;
    public static int icUnitDefault = R.drawable.ic_unit_default;
    public static int undo = R.drawable.ic_undo;
    public static int redo = R.drawable.ic_redo;
    public static int add = R.drawable.ic_add;
    public static int sort = R.drawable.ic_sort;
    /**
     * stopIcon and ic_stop both start as the same drawable, ic_stop. Each is its own field, so
     * assigning one leaves the other unchanged.
     */
    public static int stopIcon = R.drawable.ic_stop;
    public static int taskIcon = R.drawable.ic_task;
    /**
     * The four cache icons each hold their own drawable: ic_cache_stop_default, ic_cache_stop,
     * ic_cache_restart and ic_cache_disabled.
     */
    public static int drawableIdCacheStopDefault = R.drawable.ic_cache_stop_default;
    public static int drawableIdCacheStop = R.drawable.ic_cache_stop;
    public static int drawableIdCacheRestart = R.drawable.ic_cache_restart;
    public static int drawableIdCacheDisabled = R.drawable.ic_cache_disabled;
    public static int ic_track_record = R.drawable.ic_track_record;
    public static int ic_stop = R.drawable.ic_stop;
    public static int ic_play = R.drawable.ic_play;
    public static int ic_pause = R.drawable.ic_pause;
    public static int ic_routing = R.drawable.ic_routing;
    public static int ic_goto = R.drawable.ic_goto;
    public static int ic_locate_me = R.drawable.ic_locate_me;
    public static int ic_navigating = R.drawable.ic_navigating;
    public static int ic_recording = R.drawable.ic_recording;
    public static int ic_following = R.drawable.ic_following;
    public static int ic_paused = R.drawable.ic_paused;
    /**
     * This name differs from its drawable: actionIcon holds ic_track_action, and currentPosition
     * below holds ic_current_position.
     */
    public static int actionIcon = R.drawable.ic_track_action;
    public static int currentPosition = R.drawable.ic_current_position;
    /**
     * Each nav item field has the same number as its drawable, ic_nav_item_ followed by that
     * number.
     */
    public static int ic_nav_item_1 = R.drawable.ic_nav_item_1;
    public static int ic_nav_item_2 = R.drawable.ic_nav_item_2;
    public static int ic_nav_item_3 = R.drawable.ic_nav_item_3;
    public static int ic_nav_item_4 = R.drawable.ic_nav_item_4;
    public static int ic_nav_item_5 = R.drawable.ic_nav_item_5;
    public static int ic_nav_item_7 = R.drawable.ic_nav_item_7;
    public static int ic_nav_item_9 = R.drawable.ic_nav_item_9;
    public static int ic_nav_item_10 = R.drawable.ic_nav_item_10;
    public static int ic_nav_item_11 = R.drawable.ic_nav_item_11;
    public static int ic_nav_item_12 = R.drawable.ic_nav_item_12;
    public static int ic_nav_item_14 = R.drawable.ic_nav_item_14;
    public static int icSave = R.drawable.ic_save;
}
