package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager
import java.io.File

/**
 * The app's folders: the map tile cache (preference "sdcard.cache.root", chosen in
 * CacheRootSelectionActivity; by default "mapcache" in the app's external or internal files).
 */
object CacheDirProvider {

    @JvmStatic
    fun getCacheRoot(ctx: Context): File {
        val chosen = PreferenceManager.getDefaultSharedPreferences(ctx).getString("sdcard.cache.root", null)
        val dir = chosen?.let { File(it) } ?: File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "mapcache")
        dir.mkdirs()
        return dir
    }

    /** Where files downloaded for the maps go by default: the map cache folder. */
    @JvmStatic
    fun getDefaultDownloadDir(ctx: Context): File = getCacheRoot(ctx)

    /**
     * The EPSG code of a reference-system preference value: "epsg:2056" gives 2056, a value
     * without a code -1.
     */
    @JvmStatic
    fun normalize(prefRefSystem: String): Int = prefRefSystem.substringAfter(':').trim().toIntOrNull() ?: -1
}
