package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat

/**
 * The look of routes on the map as the preferences set it: colour ("pref_route_style_color") and
 * line width ("pref_route_style_line_width_int", dp).
 */
class RouteStyle private constructor(ctx: Context) {

    private val defaultColor = ContextCompat.getColor(ctx, ColorIds.route)

    /** The colour kept under [key], or the default route colour. */
    fun getColor(prefs: SharedPreferences, key: String): Int = prefs.getInt(key, defaultColor)

    companion object : SingletonHolder<RouteStyle, Context>({ RouteStyle(it.applicationContext) }) {

        /** The line width of routes, in pixels. */
        fun getStrokeWidth(ctx: Context, prefs: SharedPreferences): Float =
            prefs.getInt("pref_route_style_line_width_int", 5) * ctx.resources.displayMetrics.density
    }
}
