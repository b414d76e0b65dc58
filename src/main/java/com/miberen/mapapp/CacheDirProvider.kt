package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager
import java.io.File

/**
 * The app's folders: the map tile cache (preference "sdcard.cache.root", chosen in
 * CacheRootSelectionActivity; by default "mapcache" in the app's external or internal files), and
 * the folders export files are saved in ("export" with "json", "routes" and "tracks" in it).
 */
object CacheDirProvider {

    @JvmStatic
    fun getCacheRoot(ctx: Context): File {
        val chosen = PreferenceManager.getDefaultSharedPreferences(ctx).getString("sdcard.cache.root", null)
        val dir = chosen?.let { File(it) } ?: File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "mapcache")
        dir.mkdirs()
        return dir
    }

    @JvmStatic
    fun getExportDir(ctx: Context): File = dir(File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "export"))

    @JvmStatic
    fun getJsonDir(ctx: Context): File = dir(File(getExportDir(ctx), "json"))

    @JvmStatic
    fun getRouteDir(ctx: Context): File = dir(File(getExportDir(ctx), "routes"))

    @JvmStatic
    fun getTrackDir(ctx: Context): File = dir(File(getExportDir(ctx), "tracks"))

    private fun dir(d: File): File {
        d.mkdirs()
        return d
    }
}
