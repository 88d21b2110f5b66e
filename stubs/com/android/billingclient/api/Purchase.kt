// Stand-in for Google Play Billing's Purchase and SkuDetails (com.android.billingclient.api):
// plain values; only tests create them.
package com.android.billingclient.api

class Purchase(val sku: String, val purchaseToken: String, val signature: String) {
    var isAcknowledged = false
        internal set

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}

class SkuDetails(val sku: String, val price: String)
