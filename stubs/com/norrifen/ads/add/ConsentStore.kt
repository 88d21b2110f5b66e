// Stand-in for the ads helper library's ConsentStore (com.norrifen.ads.add): keeps the ad consent
// status string and the ad-free flag in the app's default SharedPreferences.
package com.norrifen.ads.add

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.ads.consent.ConsentStatus

object ConsentStore {
    private const val CONSENT_KEY = "ads_consent_status"
    private const val FREE_AD_KEY = "ads_free"

    val unknownStatus = ConsentStatus.UNKNOWN.name
    val personalizedStatus = ConsentStatus.PERSONALIZED.name
    val nonPersonalizedStatus = ConsentStatus.NON_PERSONALIZED.name

    /**
     * The stored status, or [unknownStatus] when none was stored.
     */
    fun getStoredConsent(context: Context): String =
        preferences(context).getString(CONSENT_KEY, null) ?: unknownStatus

    fun setConsent(context: Context, status: String) {
        preferences(context).edit().putString(CONSENT_KEY, status).apply()
    }

    fun isFreeAd(context: Context) = preferences(context).getBoolean(FREE_AD_KEY, false)

    fun setFreeAd(context: Context, freeAd: Boolean) {
        preferences(context).edit().putBoolean(FREE_AD_KEY, freeAd).apply()
    }

    private fun preferences(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)
}
