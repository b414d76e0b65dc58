package com.miberen.mapapp

/**
 * A product of the store: its [productId], whether it is a subscription, and the `FEATURE_` bits
 * of [FeatureManager] it unlocks. An excluded product still unlocks what it did for those who own
 * it but is no longer offered.
 */
class PurchaseItem(
    val productId: String,
    private val subscription: Boolean,
    val features: Int,
    private val excluded: Boolean = false
) {
    fun isSubscription(): Boolean = subscription

    fun isExcluded(): Boolean = excluded
}
