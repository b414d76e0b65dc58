/*
 * STAND-IN for the Google Play Billing Library (com.android.billingclient:billing 5/6), which is
 * not served under the names the app's code calls: BillingClient (a_2), BillingFlowParams (c_2),
 * BillingResult (d_2), ProductDetails (e_2), QueryProductDetailsParams (f_2) and Purchase with its
 * obfuscated members; the listeners and query parameters are in package i (stubs/i/). Not the real
 * library and no Play Store behind it: the client connects at once, owns no purchase and knows no
 * product, so every query answers "not purchased" / an empty list, and a billing flow answers
 * BILLING_UNAVAILABLE. Only a test's own call, [a_2.addPurchaseForTest], gives it a purchase.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

/** Response codes of the real library that the stand-in answers. */
private const val OK = 0
private const val BILLING_UNAVAILABLE = 3
private const val ITEM_NOT_OWNED = 8

/** BillingResult: [b] the response code (0 = OK), [a] the debug message. */
class d_2(private val responseCode: Int, private val debugMessage: String = "") {
    fun b(): Int = responseCode
    fun a(): String = debugMessage
}

/**
 * Purchase, read from its JSON as the real class does: [d] the state (1 purchased, 2 pending,
 * 0 unspecified), [c] the product ids, [a] the original JSON, [g] the signature, [f] the token.
 */
class Purchase(private val originalJson: String, private val signature: String) {
    private val json = JSONObject(originalJson)

    fun d(): Int = when (json.optInt("purchaseState", 1)) {
        0 -> 1
        4 -> 2
        else -> 0
    }

    fun c(): List<String> {
        val ids = json.optJSONArray("productIds")
        return when {
            ids != null -> (0 until ids.length()).map { ids.getString(it) }
            json.has("productId") -> listOf(json.getString("productId"))
            else -> emptyList()
        }
    }

    fun a(): String = originalJson
    fun g(): String = signature
    fun f(): String = json.optString("purchaseToken", json.optString("token"))

    override fun toString(): String = "Purchase. Json: $originalJson"
}

/** ProductDetails: [d] the product id, [e] the type ("inapp"/"subs"), [f] the subscription offers. */
class e_2(private val productId: String, private val productType: String) {
    /** An offer of a subscription: [a] its offer token. */
    class SubscriptionOfferDetails(private val offerToken: String) {
        fun a(): String = offerToken
    }

    fun d(): String = productId
    fun e(): String = productType
    fun f(): List<SubscriptionOfferDetails>? = null
}

/** QueryProductDetailsParams: `f_2.a().b(products).a()`. */
class f_2 private constructor(val products: List<*>) {
    /** A product to query: its id and type. */
    class Product(val productId: String, val productType: String)

    class Builder {
        private var products: List<*> = emptyList<Any>()
        fun b(productList: List<*>): Builder = apply { products = productList }
        fun a(): f_2 = f_2(products)
    }

    companion object {
        fun a(): Builder = Builder()
    }
}

/** BillingFlowParams: `c_2.a().b(listOf(c_2.b_2.a().c(details).b(offerToken).a())).a()`. */
class c_2 private constructor(val productDetailsParams: List<b_2>) {
    /** ProductDetailsParams: one product of a billing flow and its offer token. */
    class b_2 private constructor(val productDetails: e_2?, val offerToken: String?) {
        class Builder {
            private var details: e_2? = null
            private var token: String? = null
            fun c(productDetails: e_2): Builder = apply { details = productDetails }
            fun b(offerToken: String): Builder = apply { token = offerToken }
            fun a(): b_2 = b_2(details, token)
        }

        companion object {
            fun a(): Builder = Builder()
        }
    }

    class Builder {
        private var params: List<b_2> = emptyList()
        fun b(productDetailsParamsList: List<b_2>): Builder = apply { params = productDetailsParamsList }
        fun a(): c_2 = c_2(params)
    }

    companion object {
        fun a(): Builder = Builder()
    }
}

/** PurchasesResponseListener. */
fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: d_2, purchases: List<Purchase>)
}

/** AcknowledgePurchaseResponseListener. */
fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: d_2)
}

/** ProductDetailsResponseListener. */
fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: d_2, productDetails: MutableList<e_2>)
}

/**
 * BillingClient: `a_2.e(ctx).b().c(listener).a()` builds it; [c] isReady, [h] startConnection,
 * [b] endConnection, [g] queryPurchasesAsync, [a] acknowledgePurchase, [d] launchBillingFlow,
 * [f] queryProductDetailsAsync. Listeners are answered at once, on the caller's thread.
 */
class a_2 private constructor(private val purchasesUpdatedListener: i.d_2?) {

    private var ready = false

    class Builder {
        private var listener: i.d_2? = null
        fun b(): Builder = this
        fun c(listener: i.d_2): Builder = apply { this.listener = listener }
        fun a(): a_2 = a_2(listener)
    }

    fun c(): Boolean = ready

    fun h(listener: i.h) {
        ready = true
        listener.a(d_2(OK))
    }

    fun b() {
        ready = false
    }

    /** Answers the purchases of the asked type: none, unless a test gave one. */
    fun g(params: i.i_2, listener: PurchasesResponseListener) {
        val owned = synchronized(testPurchases) {
            testPurchases.filter { it.first == params.productType }.map { it.second }
        }
        listener.onQueryPurchasesResponse(d_2(OK), owned)
    }

    /** Acknowledges a purchase the client owns; an unknown token is not owned. */
    fun a(params: i.a_2, listener: AcknowledgePurchaseResponseListener) {
        val known = synchronized(testPurchases) {
            testPurchases.any { it.second.f() == params.purchaseToken }.also {
                if (it) acknowledged.add(params.purchaseToken)
            }
        }
        listener.onAcknowledgePurchaseResponse(
            if (known) d_2(OK) else d_2(ITEM_NOT_OWNED, "Item not owned: ${params.purchaseToken}")
        )
    }

    /** There is no Play Store to pay with. */
    fun d(activity: Activity, params: c_2): d_2 =
        d_2(BILLING_UNAVAILABLE, "Billing stand-in: no Play Store to buy from")

    /** The stand-in offers no product. */
    fun f(params: f_2, listener: ProductDetailsResponseListener) {
        listener.onProductDetailsResponse(d_2(OK), ArrayList())
    }

    companion object {
        /** Purchases given by tests, with their product type ("inapp"/"subs"). */
        private val testPurchases = ArrayList<Pair<String, Purchase>>()
        private val acknowledged = HashSet<String>()

        fun e(ctx: Context): Builder = Builder()

        /** For tests: the client owns [purchase] (of type [productType]) from now on. */
        fun addPurchaseForTest(purchase: Purchase, productType: String = "inapp") {
            synchronized(testPurchases) { testPurchases.add(productType to purchase) }
        }

        /** For tests: the tokens of the purchases acknowledged so far. */
        fun acknowledgedTokensForTest(): Set<String> = synchronized(testPurchases) { acknowledged.toSet() }

        /** For tests: forgets the given purchases and their acknowledgements. */
        fun clearForTest() {
            synchronized(testPurchases) {
                testPurchases.clear()
                acknowledged.clear()
            }
        }
    }
}
