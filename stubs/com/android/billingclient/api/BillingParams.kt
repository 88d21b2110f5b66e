// Stand-in for Google Play Billing's request parameters (com.android.billingclient.api):
// AcknowledgePurchaseParams, BillingFlowParams and SkuDetailsParams with their builders.
package com.android.billingclient.api

/**
 * Request values for the billing stub's acknowledge, purchase-flow and SKU queries; each builder's
 * build() throws IllegalStateException when its required value was never set.
 */
class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }

        fun build() = AcknowledgePurchaseParams(checkNotNull(purchaseToken) { "Purchase token must be set" })
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(checkNotNull(skuDetails) { "SkuDetails must be set" })
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var skusList: List<String> = emptyList()
        private var skuType: String? = null

        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }

        fun setType(type: String) = apply { this.skuType = type }

        fun build() = SkuDetailsParams(skusList, checkNotNull(skuType) { "SKU type must be set" })
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
