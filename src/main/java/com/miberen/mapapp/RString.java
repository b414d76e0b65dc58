/*
 * Exposes thirteen string resource ids as public static fields, copied from R when the class
 * loads. Because they are not final, they are not compile-time constants, and callers read each
 * field's current value at run time.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class RString {
    /**
     * Each field takes the id of the R.string entry of the same name, so renaming a resource means
     * changing both sides.
     */
    public static int waitforgps_accuracy_dialog_action_negative = R.string.waitforgps_accuracy_dialog_action_negative;
    public static int action_continue = R.string.action_continue;
    public static int action_pause = R.string.action_pause;
    public static int tracking_service_available = R.string.tracking_service_available;
    public static int tracking_service_description = R.string.tracking_service_description;
    public static int last_location_provider = R.string.last_location_provider;
    public static int accuracy = R.string.accuracy;
    public static int paused = R.string.paused;
    public static int track_record = R.string.track_record;
    public static int activity_action_goto = R.string.activity_action_goto;
    public static int message_routing_finished = R.string.message_routing_finished;
    public static int you_reached_the_stop = R.string.you_reached_the_stop;
    public static int message_reached_goto_dist = R.string.message_reached_goto_dist;
}
