package com.miberen.mapapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.widget.Toast
import androidx.preference.PreferenceManager
import app.coords.NetworkChecker
import com.miberen.mapapp.model.WayPoint
import com.miberen.mapapp.search.SearchResult
import positioning.LocationProvider
import res.CommonStrings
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

    /**
     * Whether the storage of the map cache folder is there: always for the app's internal files,
     * else when its (external) storage is mounted writable.
     */
    @JvmStatic
    fun isMounted(ctx: Context): Boolean {
        val root = getCacheRoot(ctx)
        return root.startsWith(ctx.filesDir) || Environment.getExternalStorageState(root) == Environment.MEDIA_MOUNTED
    }

    /** Tells that the storage of the map cache folder is not there, with the way to choose another folder. */
    fun showInfo(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.storage_not_mounted, getCacheRoot(activity).absolutePath))
            .setPositiveButton(R.string.choose_cache_folder) { _, _ ->
                activity.startActivity(Intent(activity, CacheRootSelectionActivity::class.java))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Whether the map works offline now, from the tiles in its cache only: no network is there. */
    @JvmStatic
    fun isOfflineMode(ctx: Context): Boolean = !NetworkChecker.isNetworkAvailable(ctx)

    /** Where files downloaded for the maps go by default: the map cache folder. */
    @JvmStatic
    fun getDefaultDownloadDir(ctx: Context): File = getCacheRoot(ctx)

    /**
     * The EPSG code of a reference-system preference value: "epsg:2056" gives 2056, a value
     * without a code -1.
     */
    @JvmStatic
    fun epsgCodeOf(prefRefSystem: String): Int = prefRefSystem.substringAfter(':').trim().toIntOrNull() ?: -1

    /**
     * A new waypoint at the place of [sr], named by its title (the word "Waypoint" when blank),
     * with its description as note.
     */
    fun toWayPoint(ctx: Context, sr: SearchResult): WayPoint? {
        val name = sr.title.ifBlank { ctx.getString(CommonStrings.waypoint) }
        return WayPoint(name, sr.latitude, sr.longitude, System.currentTimeMillis()).apply { note = sr.description }
    }

    /**
     * Whether no more waypoints can be stored (the free version's limit is reached); then says so.
     * Callers abort the save on true.
     */
    fun checkStorage(activity: Activity): Boolean {
        if (!WaypointLimit.isReached(activity)) return false
        showLimitReachedDialog(activity)
        return true
    }

    /** Tells that the free version's limit is reached, so nothing more can be stored; offers the upgrade. */
    fun showLimitReachedDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(StringIds.freeVersionLimitReached)
            .setPositiveButton(R.string.upgrade) { _, _ -> buyUnlimited(activity) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Buys the product that lifts the limit through the app's billing; where none is on offer, says so. */
    private fun buyUnlimited(activity: Activity) {
        val billing = BaseMapApplication.billing(activity.application)
        val say = { msg: String -> activity.runOnUiThread { Toast.makeText(activity, msg, Toast.LENGTH_LONG).show() } }
        billing.queryProductDetails(FeatureManager.PRODUCTS, object : ProductDetailsListener {
            override fun onProductsAvailable(products: List<ProductPurchase>) {
                val product = products.firstOrNull { it.purchase == null }
                if (product == null) say(activity.getString(CommonStrings.billing_error))
                else activity.runOnUiThread { billing.launchBillingFlow2(activity, product.productDetails) }
            }

            override fun onError(message: String) = say(message)
        })
    }

    @JvmStatic
    fun getExportDir(ctx: Context): File = dir(File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "export"))

    @JvmStatic
    fun getJsonDir(ctx: Context): File = dir(File(getExportDir(ctx), "json"))

    @JvmStatic
    fun getRouteDir(ctx: Context): File = dir(File(getExportDir(ctx), "routes"))

    @JvmStatic
    fun getTrackDir(ctx: Context): File = dir(File(getExportDir(ctx), "tracks"))

    /**
     * A new source of the device's position for the tracking service. Android's LocationManager
     * ([LocationProvider.TYPE_ID]) is the only type there is.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createLocationProvider(ctx: Context): LocationProvider = LocationProvider()

    private fun dir(d: File): File {
        d.mkdirs()
        return d
    }
}
