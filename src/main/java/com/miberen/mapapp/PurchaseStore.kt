package com.miberen.mapapp

import android.content.Context

/**
 * The product ids of the verified purchases, kept on the device so owned features stay unlocked
 * while the billing service cannot be reached.
 */
class PurchaseStore private constructor(ctx: Context) {

    private val prefs = ctx.applicationContext.getSharedPreferences("purchases", Context.MODE_PRIVATE)

    /** Replaces the recorded product ids with [skus]. */
    fun saveSkus(ctx: Context, skus: List<String>) {
        prefs.edit().putStringSet(KEY_SKUS, HashSet(skus)).apply()
    }

    fun getSkus(): Collection<String> = prefs.getStringSet(KEY_SKUS, null) ?: emptySet()

    companion object : SingletonHolder<PurchaseStore, Context>(::PurchaseStore) {
        private const val KEY_SKUS = "skus"
    }
}
