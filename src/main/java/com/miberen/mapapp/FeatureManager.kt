package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * The app's paid features: a feature is there when a product that unlocks it is among the
 * purchases recorded in [PurchaseStore] (which holds verified purchases only).
 */
open class FeatureManager {

    /** The outcome of restoring purchases: OK, or FALLBACK (cached purchases, with a [message]). */
    class PurchaseResult(val status: Status, val message: String? = null) {
        enum class Status { OK, FALLBACK }
    }

    /** True if a recorded purchase unlocks [feature] (one of the `FEATURE_` ids). */
    open fun hasFeature(ctx: Context, feature: Int): Boolean {
        val owned = PurchaseStore.getInstance(ctx).getSkus()
        return PRODUCTS.any { it.productId in owned && it.features and feature != 0 }
    }

    /**
     * Records that [feature] (a feature's usage id, e.g. 32768 for route editing) was used: the
     * count of its uses goes up in the preferences ("feature.used.<id>").
     */
    open fun onFeatureUsed(ctx: Context, feature: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val key = "feature.used.$feature"
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }

    companion object {
        /** Store more than the free number of waypoints. */
        const val FEATURE_UNLIMITED_WAYPOINTS = 1

        /** The products sold and the features each unlocks. */
        val PRODUCTS = listOf(PurchaseItem("pro", false, FEATURE_UNLIMITED_WAYPOINTS))
    }
}
