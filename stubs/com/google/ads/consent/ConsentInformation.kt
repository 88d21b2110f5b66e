// Stand-in for Google's Consent SDK (com.google.ads.consent): ConsentInformation keeps the status
// it is given, answers an update request on the main thread with that status, and does not know
// the user's location (so it is treated as possibly inside the EEA).
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)

    fun onFailedToUpdateConsentInfo(reason: String)
}

class ConsentInformation private constructor() {
    @Volatile
    var consentStatus = ConsentStatus.UNKNOWN

    val isRequestLocationInEeaOrUnknown: Boolean
        get() = true

    @Suppress("UNUSED_PARAMETER")
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(consentStatus) }
    }

    companion object {
        private val instance = ConsentInformation()

        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context) = instance
    }
}
