/*
 * Exposes a few string resource ids as static fields, so other code can reach them through this
 * one class.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class Strings {
    public static int error = R.string.error;
    public static int back = R.string.back;
    public static int cache_map = R.string.cache_map;
    public static int task_finished = R.string.task_finished;
    public static int tile_progress = R.string.tile_progress;
}
