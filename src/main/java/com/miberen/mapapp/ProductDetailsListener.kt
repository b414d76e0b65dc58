package com.miberen.mapapp

/** Receives the products on offer, or the reason they could not be had. */
interface ProductDetailsListener {
    fun onProductsAvailable(products: List<ProductPurchase>)
    fun onError(message: String)
}
