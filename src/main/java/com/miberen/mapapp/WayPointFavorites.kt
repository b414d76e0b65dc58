package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.miberen.mapapp.model.WayPoint

/**
 * The favourite waypoints ([WayPoint.visited]) are offered as shortcuts of the app icon, each
 * opening the waypoint's details.
 */
object WayPointFavorites {

    /** Adds the shortcut of [wp] when it is a favourite, removes it otherwise. */
    fun onFavoriteChanged(wp: WayPoint) {
        val ctx = appContext ?: return
        val shortcutId = "wp_${wp.id}"
        if (wp.visited) {
            val intent = Intent(ctx, WaypointDetailsActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("wp.id", wp.id)
            val shortcut = ShortcutInfoCompat.Builder(ctx, shortcutId)
                .setShortLabel(wp.name.ifBlank { ctx.getString(R.string.waypoint) })
                .setIcon(IconCompat.createWithResource(ctx, R.drawable.ic_waypoint_0))
                .setIntent(intent)
                .build()
            ShortcutManagerCompat.pushDynamicShortcut(ctx, shortcut)
        } else {
            ShortcutManagerCompat.removeDynamicShortcuts(ctx, listOf(shortcutId))
        }
    }

    /** The app context, set by [init]. */
    private var appContext: Context? = null

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
    }
}
