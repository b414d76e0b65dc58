/*
 * STAND-IN for the listeners and query parameters of the Google Play Billing Library under the
 * names the app's code calls (package i): BillingClientStateListener (h), PurchasesUpdatedListener
 * (d_2), QueryPurchasesParams (i_2) and AcknowledgePurchaseParams (a_2). See
 * stubs/com/android/billingclient/api/PlayBillingStub.kt for the client.
 */
package i

import com.android.billingclient.api.Purchase

/** BillingClientStateListener: [a] onBillingSetupFinished, [b] onBillingServiceDisconnected. */
interface h {
    fun a(billingResult: com.android.billingclient.api.d_2)
    fun b()
}

/** PurchasesUpdatedListener: [c] onPurchasesUpdated. */
interface d_2 {
    fun c(billingResult: com.android.billingclient.api.d_2, purchases: List<Purchase>?)
}

/** QueryPurchasesParams: `i_2.a().b("inapp").a()`. */
class i_2 private constructor(val productType: String) {
    class Builder {
        private var type = ""
        fun b(productType: String): Builder = apply { type = productType }
        fun a(): i_2 = i_2(type)
    }

    companion object {
        fun a(): Builder = Builder()
    }
}

/** AcknowledgePurchaseParams: `a_2.b().b(purchaseToken).a()`. */
class a_2 private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun b(purchaseToken: String): Builder = apply { token = purchaseToken }
        fun a(): a_2 = a_2(token)
    }

    companion object {
        fun b(): Builder = Builder()
    }
}
