/*
 * Checks under Robolectric how billing state reaches the unlimited-waypoints feature. The
 * repository created at app start must report no purchases and no products. Purchases injected
 * through a_2 whose signature is empty or does not verify must be neither stored, counted as
 * bought, nor acknowledged. restorePurchases swaps in a fresh BillingRepository and blocks until
 * its callback reports. tearDown ends that connection and clears a_2 and PurchaseStore, so each
 * test starts with no purchases.
 */
package com.miberen.mapapp

import android.util.Base64
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.a_2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {

    private val app get() = RuntimeEnvironment.getApplication()


    /**
     * Collects the one purchase result the repository reports. done is released only by
     * onPurchaseResult, which is what restorePurchases waits on; the processed-purchases callback
     * is ignored.
     */
    private class Results : BillingRepository.PurchaseCallback {
        val done = CountDownLatch(1)
        var result: FeatureManager.PurchaseResult? = null
        override fun onPurchaseResult(result: FeatureManager.PurchaseResult) {
            this.result = result
            done.countDown()
        }

        override fun onPurchasesProcessed(purchases: Set<Purchase>) {}
    }

    private fun restorePurchases(): Results {
        // a new repository asks the billing again (the app's start made one already)
        BillingRepository.get()?.endConnection()
        BillingRepository.set(null)
        val results = Results()
        // the app's key is not in the code: the repository gets none, so nothing can verify
        BillingRepository.getOrCreate(app, "", results)
        // Fails the test instead of hanging if the repository never reports a result within 10
        // seconds.
        assertTrue(results.done.await(10, TimeUnit.SECONDS))
        return results
    }

    /**
     * Reads the feature through the app's resolver, the same path the app uses, so a refused
     * purchase must show here as false.
     */
    private fun hasPro() = IntentTargetResolver[app].getFeatureManager(app)
        .hasFeature(app, FeatureManager.FEATURE_UNLIMITED_WAYPOINTS)

    @After
    fun tearDown() {
        BillingRepository.get()?.endConnection()
        BillingRepository.set(null)
        a_2.clearForTest()
        PurchaseStore.clearInstance()
    }

    @Test
    fun theQueryAtTheStartLeavesTheAppUnpaid() {
        // the app's start created the billing, which found no purchase
        assertTrue(BillingRepository.get()!!.purchasedSkus.isEmpty())
        assertFalse(hasPro())

        // nothing is on offer either
        var offered: List<ProductPurchase>? = null
        // offered stays null unless onProductsAvailable runs before queryProductDetails returns,
        // so the assertion below also fails on an error callback or a later answer.
        BillingRepository.get()!!.queryProductDetails(FeatureManager.PRODUCTS, object : ProductDetailsListener {
            override fun onProductsAvailable(products: List<ProductPurchase>) {
                offered = products
            }

            override fun onError(message: String) {}
        })
        assertEquals(emptyList<ProductPurchase>(), offered)
    }

    @Test
    fun purchasesThatDoNotVerifyAreRefused() {
        val json = """{"productId":"pro","purchaseToken":"%s","purchaseState":0}"""
        // Two purchases of the same product with distinct tokens: one has an empty signature, the
        // other a Base64 value of bytes that are no signature, so both refusal paths are used.
        a_2.addPurchaseForTest(Purchase(json.format("t1"), ""))
        a_2.addPurchaseForTest(Purchase(json.format("t2"), Base64.encodeToString("garbage".toByteArray(), Base64.NO_WRAP)))

        val results = restorePurchases()
        // The restore itself reports OK even though every purchase is refused; the refusal shows
        // only in the store, the sku set and the feature check.
        assertEquals(FeatureManager.PurchaseResult.Status.OK, results.result!!.status)
        assertTrue(PurchaseStore.getInstance(app).getSkus().isEmpty())
        assertFalse(BillingRepository.get()!!.purchasedSkus.contains("pro"))
        assertFalse(hasPro())
        // and none of them is acknowledged
        assertTrue(a_2.acknowledgedTokensForTest().isEmpty())
    }
}
