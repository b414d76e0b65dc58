/*
 * Wraps the Play Billing client in one shared instance that connects on construction, verifies and
 * records the user's purchases, and fetches product details for a listener. Client notifications
 * arrive through the overrides a, b and c. A successful setup starts a two-step purchase query,
 * and its merged result is processed on an IO coroutine. Verified SKUs go to purchasedSkus,
 * purchaseMap and the PurchaseStore, and the store serves as a fallback when setup fails. Product
 * details come from two chained requests and are paired with the recorded purchases.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import app.coords.ErrorMessages
import app.coords.LogUtil
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.a_2
import com.android.billingclient.api.c_2
import com.android.billingclient.api.d_2
import com.android.billingclient.api.e_2
import com.android.billingclient.api.f_2
import res.CommonStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles the Google Play Billing Library: querying, purchasing and verifying purchases.
 * Loads purchases into the PurchaseStore. Receives information about available products and
 * provides them to a listener.
 *
 * @param application required for app context and PurchaseStore
 * @param pKey public key used to verify purchases
 * @param callback listener for successful purchases or errors related to purchases
 */
class BillingRepository private constructor(
    private val application: Application,
    private val pKey: String,
    private val callback: PurchaseCallback
) : i.h, i.d_2 {

    /**
     * onPurchaseResult gets FALLBACK after a failed setup and OK after the first batch processed
     * after setup; onPurchasesProcessed gets every later processed batch.
     */
    interface PurchaseCallback {
        fun onPurchaseResult(result: FeatureManager.PurchaseResult)
        fun onPurchasesProcessed(purchases: Set<Purchase>)
    }

    private val store = PurchaseStore.getInstance(application.applicationContext)

    /**
     * Filled from verified and pending purchases and from the cache; entries are only ever added,
     * never removed.
     */
    val purchasedSkus = HashSet<String>()
    /**
     * Keeps the last Purchase recorded for each SKU, which toAvailableProduct pairs with product
     * details.
     */
    private val purchaseMap = HashMap<String, Purchase>()
    private val billingClient: a_2

    private val productDetailsMap = HashMap<String, e_2>()

    init {
        LogUtil.log("IABRepository5#init")
        // billingClient must be assigned before connect() runs because connect uses it; store is
        // already initialized, since its declaration comes earlier.
        billingClient = a_2
            .e(application.applicationContext)
            .b()
            .c(this)
            .a()
        connect()
    }

    // ---------- Billing Setup ----------
    private fun connect(): Boolean {
        // Calls h(this) and returns true only when c() is false; both callers ignore the result.
        LogUtil.log("connectToPlayBillingService")
        return if (!billingClient.c()) {
            billingClient.h(this)
            true
        } else false
    }

    // Billing setup has finished
    override fun a(billingResult: d_2) {
        // 0: OK
        if (billingResult.b() != 0) {
            val response: FeatureManager.PurchaseResult
            // Both branches load the cache and report FALLBACK; code 3 sends a fixed English
            // message, while every other code sends the localized billing_error string.
            when (billingResult.b()) {
                // billing unavailable
                3 -> {
                    LogUtil.log(billingResult.a())
                    // Cached SKUs are merged first, so the callback can already read them from
                    // purchasedSkus.
                    loadCachedPurchases()
                    response = FeatureManager.PurchaseResult(
                        FeatureManager.PurchaseResult.Status.FALLBACK,
                        "Billing unavailable"
                    )
                    callback.onPurchaseResult(response)
                }
                else -> {
                    LogUtil.log(billingResult.a())
                    loadCachedPurchases()
                    val res = application.getString(CommonStrings.billing_error)
                    callback.onPurchaseResult(
                        FeatureManager.PurchaseResult(
                            FeatureManager.PurchaseResult.Status.FALLBACK,
                            res
                        )
                    )
                }
            }
        } else {
            LogUtil.log("onBillingSetupFinished successfully")
            // Passing the callback makes this first batch report OK through onPurchaseResult.
            queryPurchases(callback)
        }
    }

    // Billing service got disconnected
    override fun b() {
        LogUtil.log("onBillingServiceDisconnected")
        connect()
    }

    // Purchases were updated
    override fun c(billingResult: d_2, purchases: List<Purchase>?) {
        when (billingResult.b()) {
            // OK
            0 -> {
                if (purchases != null) {
                    processPurchases(purchases.toSet())
                }
            }
            // item already owned
            7 -> {
                LogUtil.log(billingResult.a())
                // Re-queries the owned purchases so the already-owned item gets recorded and
                // reported.
                queryPurchases()
            }
            // service disconnected
            -1 -> connect()
            else -> LogUtil.log(billingResult.a())
        }
    }

    // ---------- Purchases ----------
    private fun queryPurchases(callback: PurchaseCallback? = null) {
        LogUtil.log("queryPurchasesAsync called")
        // Both queries fill this one set; the SUBS query starts only inside the INAPP callback, so
        // the two additions never overlap.
        val purchasesResult = HashSet<Purchase>()
        billingClient.g(
            i.i_2.a()
                .b("inapp")
                .a()
        ) { billingResult, purchasesList ->
            if (billingResult.b() == 0) {
                LogUtil.log("queryPurchasesAsync INAPP results: ${purchasesList.size}")
                purchasesResult.addAll(purchasesList)
            }
            billingClient.g(
                i.i_2.a()
                    .b("subs")
                    .a()
            ) { billingResult, purchasesList ->
                if (billingResult.b() == 0) {
                    LogUtil.log("queryPurchasesAsync SUBS results: ${purchasesList.size}")
                    purchasesResult.addAll(purchasesList)
                    // Runs only when the SUBS query succeeds, even if INAPP failed; for example, 2
                    // INAPP and 1 SUBS purchases make one batch of 3.
                    processPurchases(purchasesResult, callback)
                }
            }
        }
    }

    /**
     * Returns the Job at once; the body runs on Dispatchers.IO, so both callbacks are invoked off
     * the main thread.
     */
    private fun processPurchases(
        purchases: Set<Purchase>,
        callback: PurchaseCallback? = null
    ) = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
        val cntxt = application.applicationContext
        LogUtil.log("processPurchases called")
        LogUtil.log("processPurchases newBatch content $purchases")
        val skus = ArrayList<String>()
        val purchasesList = ArrayList<Purchase>()
        // States other than 1 and 2 are skipped. Example: a verified purchased A, a pending B and
        // an unverified purchased C leave A and B in purchasedSkus and save only A, yet all three
        // are passed to onPurchasesProcessed.
        purchases.forEach { purchase ->
            when (purchase.d()) {
                // purchased
                1 -> {
                    if (verifyPurchase(purchase)) {
                        recordPurchase(purchase)
                        purchasesList.add(purchase)
                        purchase.c().forEach { sku ->
                            skus.add(sku)
                        }
                    }
                }
                // pending
                2 -> {
                    recordPurchase(purchase)
                    LogUtil.log("Received a pending purchase of SKU: ${purchase.c()}")
                }
            }
        }
        store.saveSkus(cntxt, skus)
        // Only the verified purchased items are acknowledged, not pending or unverified ones;
        // failures are only logged.
        acknowledgePurchases(purchasesList)
        if (callback != null) {
            callback.onPurchaseResult(
                FeatureManager.PurchaseResult(FeatureManager.PurchaseResult.Status.OK)
            )
        } else {
            // Qualified because the parameter callback shadows the property.
            this@BillingRepository.callback.onPurchasesProcessed(purchases)
        }
    }

    private fun acknowledgePurchases(purchases: MutableList<Purchase>) {
        // Sends one request per purchase, built from its f() value, and awaits no reply.
        purchases.forEach { purchase ->
            billingClient.a(
                i.a_2.b()
                    .b(purchase.f())
                    .a()
            ) { billingResult ->
                if (billingResult.b() != 0) {
                    LogUtil.log("acknowledgePurchasesAsync response is ${billingResult.a()}")
                }
            }
        }
    }

    private fun recordPurchase(purchase: Purchase) {
        // Each SKU of a multi-SKU purchase maps to the same Purchase; later purchases of that SKU
        // overwrite the entry.
        purchase.c().forEach { sku ->
            purchasedSkus.add(sku)
            purchaseMap[sku] = purchase
        }
    }

    private fun loadCachedPurchases() {
        // purchaseMap is left untouched, so cached SKUs count as owned but are paired with no
        // Purchase.
        val cachedSkus = store.getSkus()
        if (cachedSkus.isNotEmpty()) {
            purchasedSkus.addAll(cachedSkus)
        }
    }

    private fun verifyPurchase(purchase: Purchase): Boolean {
        // A false result keeps the purchase from being recorded, saved or acknowledged.
        return LicenseVerifier.verifyPurchase(
            pKey,
            purchase.a(),
            purchase.g()
        )
    }

    // ---------- Purchase Flow ----------
    fun launchBillingFlow2(activity: Activity, productDetails: e_2) {
        // Builds a one-element list; an offer token is added only when getOfferToken returns one,
        // which requires a "subs" product.
        val productDetailsParamsList = c_2.b_2
            .a()
            .c(productDetails)
            .apply { getOfferToken(productDetails)?.let { this.b(it) } }
            .a()
            .let { listOf(it) }
        val billingFlowParams = c_2
            .a()
            .b(productDetailsParamsList)
            .a()
        billingClient.d(activity, billingFlowParams)
    }

    /**
     * Query Play Store for the details of the given products and pair them
     * with the purchases known so far.
     *
     * @param inAppProducts products to query
     * @param listener receives the available products or an error message
     */
    fun queryProductDetails(
        inAppProducts: List<PurchaseItem>,
        listener: ProductDetailsListener
    ) {
        val uniqueProducts = inAppProducts.filter { !it.isExcluded() }
        val (subs, nonSubs) = uniqueProducts.partition { it.isSubscription() }

        // The larger group is requested first and the smaller one in a follow-up; equal sizes put
        // subscriptions first. Example: 3 subscriptions and 5 one-time products query the 5 first,
        // then the 3.
        val (bigger, smaller) = if (nonSubs.size > subs.size) {
            nonSubs to subs
        } else {
            subs to nonSubs
        }
        val allSkus = ArrayList<Any>(bigger.map { ProductConverter.toProduct(it) })
        val availableSkus = ArrayList<Any>(smaller.map { ProductConverter.toProduct(it) })

        // Catches only exceptions thrown while issuing the first request, not those from the
        // result callbacks.
        try {
            billingClient.f(
                f_2.a()
                    .b(allSkus)
                    .a()
            ) { billingResult, productDetailsList ->
                onProductDetailsReceived(
                    this,
                    availableSkus,
                    listener,
                    billingResult,
                    productDetailsList
                )
            }
        } catch (e: Exception) {
            listener.onError(ErrorMessages.describeException(e))
            LogUtil.logException(e)
        }
    }

    private fun onProductDetailsReceived(
        that: BillingRepository,
        availableSkus: ArrayList<Any>,
        listener: ProductDetailsListener,
        billingResult: d_2,
        productDetailsList: MutableList<e_2>
    ) {
        if (billingResult.b() == 0) {
            val availProducts = ArrayList<ProductPurchase>()
            for (productDetails in productDetailsList) {
                val sku = productDetails.d()
                that.productDetailsMap[sku] = productDetails
                availProducts.add(toAvailableProduct(productDetails))
            }
            // With an empty second group, the results go to the listener at once.
            if (availableSkus.isEmpty()) {
                listener.onProductsAvailable(availProducts)
            } else {
                // The second results are appended to the same list, so the listener gets both
                // groups in one call.
                that.billingClient.f(
                    f_2.a()
                        .b(availableSkus)
                        .a()
                ) { billingResult, productDetailsList ->
                    onAvailableProductsReceived(
                        that,
                        availProducts,
                        listener,
                        billingResult,
                        productDetailsList
                    )
                }
            }
        } else {
            listener.onError(billingResult.a())
            LogUtil.log(billingResult.a())
        }
    }

    private fun onAvailableProductsReceived(
        that: BillingRepository,
        availProducts: ArrayList<ProductPurchase>,
        listener: ProductDetailsListener,
        billingResult: d_2,
        productDetailsList: MutableList<e_2>
    ) {
        if (billingResult.b() == 0) {
            for (productDetails in productDetailsList) {
                val sku = productDetails.d()
                that.productDetailsMap[sku] = productDetails
                availProducts.add(toAvailableProduct(productDetails))
            }
            listener.onProductsAvailable(availProducts)
        }
    }

    private fun toAvailableProduct(productDetails: e_2): ProductPurchase {
        // The Purchase is null when none is recorded for the SKU, for example for cache-only SKUs
        // or before the purchase query finishes.
        return ProductPurchase(productDetails, purchaseMap[productDetails.d()])
    }

    private fun getOfferToken(productDetails: e_2): String? {
        // The token comes from the first f() entry; non-"subs" products and a null or empty list
        // give null.
        return if (productDetails.e() == "subs") {
            productDetails.f()
                ?.firstOrNull()?.a()
        } else null
    }

    fun endConnection() {
        // The companion's instance stays set, so get() still returns this repository.
        billingClient.b()
        LogUtil.log("endDataSourceConnections")
    }

    companion object {
        @Volatile
        private var instance: BillingRepository? = null

        fun get(): BillingRepository? = instance

        /**
         * The second check inside the lock stops two racing callers from both constructing a
         * repository; once an instance exists, later arguments are ignored.
         */
        fun getOrCreate(
            application: Application,
            pKey: String,
            callback: PurchaseCallback
        ): BillingRepository = get() ?: synchronized(this) {
            get() ?: BillingRepository(application, pKey, callback).also { set(it) }
        }

        /**
         * After set(null), the next getOrCreate builds a new repository, which connects again in
         * its init block.
         */
        fun set(repository: BillingRepository?) {
            instance = repository
        }
    }
}
