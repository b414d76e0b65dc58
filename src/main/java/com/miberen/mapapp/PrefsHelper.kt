package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat

/**
 * The map styles kept in the preferences: line widths (dp), colours, sizes and the grid type.
 */
class PrefsHelper private constructor(private val ctx: Context) {

    /** A colour preference, by default the colour resource the key names (route, track …). */
    fun getColor(prefs: SharedPreferences, key: String): Int =
        prefs.getInt(key, ContextCompat.getColor(ctx, if (key.startsWith("pref_route")) ColorIds.route else ColorIds.track1))

    /** The grid types of the grid overlay (preference "list_gridoverlay_type"). */
    enum class GridType { LATLON, UTM, NONE }

    companion object : SingletonHolder<PrefsHelper, Context>({ PrefsHelper(it.applicationContext) }) {

        /** Waypoint icon scale: the preference "wp.size_100" in percent. */
        fun getWaypointScale(prefs: SharedPreferences) = prefs.getInt("wp.size_100", 100) / 100f

        fun getTrackLineWidth(ctx: Context, prefs: SharedPreferences) = lineWidth(ctx, prefs, "pref_track_style_line_width_int", 4)

        fun getLocationLineWidth(ctx: Context, prefs: SharedPreferences) = lineWidth(ctx, prefs, "pref_loc_overlay_style_line_width_int", 2)

        fun getRouteLineWidth(ctx: Context, prefs: SharedPreferences) = lineWidth(ctx, prefs, "pref_route_style_line_width_int", 5)

        fun getLiveTrackLineWidth(ctx: Context, prefs: SharedPreferences) = lineWidth(ctx, prefs, "pref_live_track_style_line_width_int", 4)

        fun getGridLineWidth(ctx: Context, prefs: SharedPreferences) = lineWidth(ctx, prefs, "pref_gridoverlay_line_width", 1)

        fun getGridLineColor(ctx: Context, prefs: SharedPreferences) =
            prefs.getInt("pref_gridoverlay_line_color", ContextCompat.getColor(ctx, ColorIds.graticule_line))

        /** Grid label text size in px: "small", "normal" or "large". */
        fun getGridLabelSize(ctx: Context, prefs: SharedPreferences): Float {
            val sp = when (prefs.getString("list_gridoverlay_labelsize", "normal")) {
                "small" -> 10f
                "large" -> 16f
                else -> 12f
            }
            return sp * ctx.resources.displayMetrics.scaledDensity
        }

        fun getGridType(value: String?) = when (value) {
            "latlon" -> GridType.LATLON
            "utm" -> GridType.UTM
            else -> GridType.NONE
        }

        private fun lineWidth(ctx: Context, prefs: SharedPreferences, key: String, defDp: Int) =
            prefs.getInt(key, defDp) * ctx.resources.displayMetrics.density
    }
}
