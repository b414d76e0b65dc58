package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.net.URI

/**
 * The servers the code names by their fixed urls can be moved: the preference "server.<host>"
 * (by default unset, so the code's own url is used) holds a base url such as
 * "http://127.0.0.1:8080" that replaces the scheme, host and port of every url to that host.
 */
object HostSettings {
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
    }

    fun resolve(url: String): String {
        val uri = try {
            URI(url)
        } catch (e: Exception) {
            return url
        }
        val base = uri.host?.let { prefs?.getString("server.$it", null) } ?: return url
        return base.trimEnd('/') + (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")
    }
}
