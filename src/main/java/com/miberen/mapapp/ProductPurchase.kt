package com.miberen.mapapp

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.e_2

/** A product on offer ([productDetails]) with its purchase, null while it is not bought. */
class ProductPurchase(val productDetails: e_2, val purchase: Purchase?)
