package com.miberen.mapapp

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.coords.AppThemeHelper
import app.coords.LogUtil
import app.coords.StatFsHelper
import app.coords.UnitFormatter
import com.android.billingclient.api.Purchase
import java.io.File

/**
 * The base class to use for the map-application.
 */
abstract class BaseMapApplication : Application(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Registered with LocalBroadcastManager, so it only gets broadcasts sent within this process;
     * failed downloads are received but ignored.
     */
    private inner class DownloadEventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "ADOWNLOAD_COMPLETE" -> handleMapIntent(intent)
                "ADOWNLOAD_FAILED" -> {
                }
            }
        }
    }

    /**
     * @param context Context
     * @param uri Uri
     */
    private fun openLocalRenderedMap(context: Context, uri: Uri) {
        val localFileName = StatFsHelper.getLocalPath(context, uri)
        LogUtil.log("localFileName: $localFileName")
        // A missing path is only logged, and a path whose file does not exist is skipped silently.
        if (localFileName != null) {
            val f = File(localFileName)
            if (f.exists()) {
                val posIntent = Intent(context, AddLocalRenderedMapActivity::class.java)
                posIntent.putExtra("tc_classname", "com.miberen.mapapp.mapsforge.MapsforgeTileCacheInfo")
                posIntent.putExtra("fpath", f.absolutePath)
                // Started from the application context, which has no task of its own, so NEW_TASK
                // is required.
                posIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(posIntent)
            }
        } else {
            LogUtil.debug("Unable to get the local path!!!")
        }
    }

    /**
     * Handles some actions for an intent how to show some map content (download
     * completed, etc.)
     *
     * @param intent Intent
     * @return true if the given intent was in the 'supported format' and could be handled.
     */
    protected open fun handleMapIntent(intent: Intent): Boolean {
        val extras = intent.extras ?: return false

        // Only mapsforge content is handled; missing extras or any other content type return
        // false.
        return if (extras.getString("contentTypeId") == "mapsforge") {
            val uri = Uri.parse(extras.getString("uriString"))
            openLocalRenderedMap(this, uri)
            true
        } else {
            false
        }
    }

    override fun onCreate() {
        super.onCreate()
        HostSettings.init(this)
        WayPointFavorites.init(this)

        val prefDefValues = PreferenceManager.getDefaultSharedPreferences(this)
        if (AppThemeHelper.isThemeEnabled(applicationContext)) {
            AppThemeHelper.applyTheme(prefDefValues)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        applyUnits(prefDefValues)
        // Theme changes are followed only when theming is enabled (see onSharedPreferenceChanged);
        // unit changes always.
        prefDefValues.registerOnSharedPreferenceChangeListener(this)

        // setup a receiver for the download events: success and failed!
        val filter = IntentFilter()
        filter.addAction("ADOWNLOAD_COMPLETE")
        filter.addAction("ADOWNLOAD_FAILED")
        LocalBroadcastManager.getInstance(this).registerReceiver(DownloadEventReceiver(), filter)

        // the purchases: restored from the billing service at the start
        billing(this)
    }

    /** The units of distances ("list_unit_type") and of bearings ("list_compass_unit"). */
    private fun applyUnits(prefs: SharedPreferences) {
        UnitFormatter.changeUnitType(prefs.getString("list_unit_type", "1")!!.toInt())
        UnitFormatter.changeCompassUnit(prefs.getString("list_compass_unit", "10")!!.toInt())
    }

    /**
     * If the preference for the app's theme was changed, handle it here.
     *
     * @param sharedPreferences SharedPreferences
     * @param key The preference's key
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (sharedPreferences == null) return
        when (key) {
            "app_theme" -> if (AppThemeHelper.isThemeEnabled(applicationContext)) AppThemeHelper.applyTheme(sharedPreferences)
            "list_unit_type", "list_compass_unit" -> applyUnits(sharedPreferences)
        }
    }

    override fun onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on devices this
        // release is not reached.
        IntentTargetResolver[applicationContext].release()
        BillingRepository.get()?.endConnection()
        BillingRepository.set(null)
        super.onTerminate()
    }

    /** Hears the billing's results; the purchases themselves are kept by the repository. */
    private object PurchaseLog : BillingRepository.PurchaseCallback {
        override fun onPurchaseResult(result: FeatureManager.PurchaseResult) {
            LogUtil.log("purchases: ${result.status} ${result.message ?: ""}")
        }

        override fun onPurchasesProcessed(purchases: Set<Purchase>) {
            LogUtil.log("purchases processed: ${purchases.size}")
        }
    }

    companion object {
        /**
         * The app's billing, created at the start. The app's licence key is not in the code, so it
         * gets none and no purchase verifies.
         */
        fun billing(app: Application): BillingRepository = BillingRepository.getOrCreate(app, "", PurchaseLog)
    }
}
