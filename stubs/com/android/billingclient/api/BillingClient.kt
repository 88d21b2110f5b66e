// Stand-in for Google Play Billing's client (com.android.billingclient.api): a store that is there
// and where this user has bought nothing, so it answers unpaid. Connection set-up reports OK, nothing
// is for sale and nothing can be bought; the only purchases are those a test has added with
// BillingClient.addTestPurchase, reported as owned one-time products.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(checkNotNull(listener) { "Please provide a valid listener" })
    }

    companion object {
        private val testPurchases = CopyOnWriteArrayList<Purchase>()

        @Suppress("UNUSED_PARAMETER")
        fun newBuilder(context: Context) = Builder()

        /**
         * For tests only: from now on clients own this purchase.
         */
        @JvmStatic
        fun addTestPurchase(purchase: Purchase) {
            testPurchases.add(purchase)
        }
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    @Suppress("UNUSED_PARAMETER")
    fun isFeatureSupported(feature: String) = BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED)

    /**
     * Test purchases are one-time products ("inapp"); there are never subscriptions.
     */
    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(BillingResponseCode.OK, if (skuType == "inapp") testPurchases.toList() else emptyList())

    /**
     * Nothing is for sale.
     */
    @Suppress("UNUSED_PARAMETER")
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.ITEM_UNAVAILABLE), emptyList())
    }

    @Suppress("UNUSED_PARAMETER")
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = BillingResult(BillingResponseCode.BILLING_UNAVAILABLE)
        purchasesListener.onPurchasesUpdated(result, null)
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        testPurchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
