// Stand-in for the Google Mobile Ads SDK entry point (com.google.android.gms.ads.MobileAds): no ad
// network is reached here, so initialising only records that it happened.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @Volatile
    var isInitialized = false
        private set

    @Suppress("UNUSED_PARAMETER")
    fun initialize(context: Context, appId: String) {
        isInitialized = true
    }
}
