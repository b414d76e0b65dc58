/*
 * Exposes three view ids from R as static, non-final, reassignable fields.
 */
package com.miberen.mapapp;

/**
 * Holder of resource ids.
 */
public abstract class ViewIds {
    public static int body = R.id.body;
    public static int about_trigger = R.id.about_trigger;
    public static int nav_drawer_list = R.id.nav_drawer_list;
}
