/*
 * Keeps string resource ids for the power-save, system-check, cache and download status,
 * task-cancel, yes/no and save messages in static fields, so that Java code can reach them by
 * these names. The fields are not final, so any code can reassign them, and readers then get the
 * last stored id.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class AppStrings {
    public static int msgPowerSaveMode = R.string.msgPowerSaveMode;
    public static int msgSystemCheck = R.string.msgSystemCheck;
    public static int cache = R.string.cache;
    public static int cache_status_canceled = R.string.cache_status_canceled;
    public static int cache_status_finished = R.string.cache_status_finished;
    public static int cache_status_finished_with_file_cnt_mismatch = R.string.cache_status_finished_with_file_cnt_mismatch;
    public static int download_status = R.string.download_status;
    public static int task_notification_cancelled = R.string.task_notification_cancelled;
    public static int yes = R.string.yes;
    public static int no = R.string.no;
    public static int save = R.string.save;
    public static int changesSaved = R.string.changesSaved;
}
