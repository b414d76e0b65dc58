package com.miberen.mapapp

import com.android.billingclient.api.f_2

/** Turns a [PurchaseItem] into the product of a product-details query. */
object ProductConverter {
    fun toProduct(item: PurchaseItem): f_2.Product =
        f_2.Product(item.productId, if (item.isSubscription()) "subs" else "inapp")
}
