/*
 * Loads the ad consent status when constructed and shows a consent dialog when one is needed. The
 * init block asks ConsentInformation for an update and starts a one-second main-thread timer. The
 * listener callbacks and the timer each check consentLoaded, so only the first of them sets the
 * flag and calls onStatusRetrieve. An exception thrown while starting the request reports without
 * that check. canShowConsentDialog returns false until that report, and the dialog's buttons save
 * the choice through storeConsentStatus. A purchase button can replace the later option when the
 * product details query returns a result.
 */
package ads.gdpr

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.valsara.healthcard.R
import app.ads2.FreeAdManager
import app.ads2.freeAdManager
import app.billing.BillingType
import app.browser.BrowserUtils
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.norrifen.ads.add.ConsentStore
import com.norrifen.smartalert.AlertLevel
import com.norrifen.smartalert.SmartAlertDialog
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate", "unused")
class GDPRHelper(
    val context: FragmentActivity,
    val onStatusRetrieve: (
        helper: GDPRHelper,
        consentStatus: String,
        error: String?
    ) -> Unit
) {
    private val purchaseHelper = freeAdManager(context)
    private val consentInformation = ConsentInformation.getInstance(context)
    /**
     * Starts from the saved value, so a failed or late update still reports the last stored
     * status.
     */
    private var consentStatus = ConsentStore.getStoredConsent(context)
    /**
     * Set by whichever path reports first; the listener and the timer both check it, so they
     * cannot report twice.
     */
    private var consentLoaded = false
    /**
     * True when the report came from an error, timeout or exception; canShowConsentDialog then
     * always answers false.
     */
    private var failed = false


    init {
        if (BrowserUtils.isDebugBuild(context))
            Log.d("AdsConsent", "The actual GDPR consent status is $consentStatus")

        // Callbacks hold only a weak reference, so they do not keep a destroyed activity alive;
        // once it is gone they return without reporting.
        val contextRef = WeakReference(context)
        try {
            consentInformation.requestConsentInfoUpdate(
                arrayOf("pub-0000000000000000"),
                object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consent: ConsentStatus) {
                        val context = contextRef.get() ?: return
                        if (BrowserUtils.isDebugBuild(context))
                            Log.d("AdsConsent", "GDPR consent updated to $consent")
                        val consentInformation = ConsentInformation.getInstance(context)
                        // Inside the EEA or an unknown location, a known answer replaces the
                        // status, while UNKNOWN keeps the current value. For example, stored
                        // personalized plus an UNKNOWN answer stays personalized. Outside the EEA
                        // the status becomes non-personalized.
                        val newConsent = if (consentInformation.isRequestLocationInEeaOrUnknown) {
                            if (consent != ConsentStatus.UNKNOWN) consent.name
                            else consentStatus
                        } else ConsentStore.nonPersonalizedStatus
                        // Only the first answer triggers onStatusRetrieve; later updates still
                        // store the new status silently.
                        storeConsentStatus(newConsent)
                        if (BrowserUtils.isDebugBuild(context))
                            Log.d("AdsConsent", "GDPR consent updated to $consentStatus")
                        if (!consentLoaded) {
                            consentLoaded = true
                            onStatusRetrieve(this@GDPRHelper, this@GDPRHelper.consentStatus, null)
                        }
                    }

                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        val context = contextRef.get() ?: return
                        if (BrowserUtils.isDebugBuild(context))
                            Log.d("AdsConsent", "Fail to update GDPR consent error is: $errorDescription")
                        if (!consentLoaded) {
                            consentLoaded = true
                            failed = true
                            onStatusRetrieve(
                                this@GDPRHelper,
                                consentStatus,
                                errorDescription
                            )
                        }
                    }
                })
            // Report a timeout when no consent answer arrived within a second
            GlobalScope.launch(Dispatchers.Main) {
                // GlobalScope is not tied to the activity, so the weak reference check below
                // decides whether the timeout still reports after 1000 ms.
                delay(1000)
                val context = contextRef.get() ?: return@launch
                if (!consentLoaded) {
                    if (BrowserUtils.isDebugBuild(context))
                        Log.d("AdsConsent", "GDPR Time out")
                    consentLoaded = true
                    failed = true
                    onStatusRetrieve(
                        this@GDPRHelper,
                        consentStatus,
                        "Connection timeout to adservice.google.com"
                    )
                }
            }
        } catch (ex: Exception) {
            // This path reports without checking consentLoaded.
            val context = contextRef.get()
            if (context != null) {
                if (BrowserUtils.isDebugBuild(context))
                    Log.d("AdsConsent", "GDPR Exception")
                consentLoaded = true
                failed = true
                onStatusRetrieve(
                    this,
                    consentStatus,
                    "Exception from adservice.google.com: " + ex.message
                )
            }
        }
    }

    @SuppressLint("InflateParams")
    fun showConsentDialog(onDismiss: (() -> Unit)? = null) {
        // A saved status means the user is reopening the dialog to change it. That flag bypasses
        // the unknown-only rule in canShowConsentDialog and is the only case where a purchase
        // button is offered.
        val forceConsent = consentStatus != ConsentStore.unknownStatus
        if (!canShowConsentDialog(forceConsent)) {
            // Callers still get onDismiss when nothing is shown, so a flow waiting on it
            // continues.
            onDismiss?.invoke()
            return
        }

        val view = LayoutInflater.from(context).inflate(
            R.layout.dialog_layout, null, false
        )
        val dialog = SmartAlertDialog(
            context, AlertLevel.CustomImage,
            forceConsent, forceConsent, true
        )
        dialog.setCustomImageRes(R.drawable.consent)
        dialog.setTitleText(context.getString(R.string.consentTitle))
        dialog.setCustomView(view)
        dialog.setDismissListener {
            onDismiss?.invoke()
        }

        if (BrowserUtils.hasBrowser(context))
            dialog.setNeutralButtonRes(R.string.privacyLink) {
                val url = context.resources.getString(R.string.PrivacyURL)
                BrowserUtils.openUrl(context, url)
                forceConsent
            }

        if (forceConsent && purchaseHelper.canPurchase)
            // The callback passes whether product details came back, and setupPurchaseButton shows
            // the buy button only when they did.
            purchaseHelper.billingManager.querySkuDetails(
                FreeAdManager.productId,
                BillingType.PRODUCT,
                false
            ) {
                setupPurchaseButton(view, dialog, it != null)
            }


        view.findViewById<Button>(R.id.personalized).setOnClickListener {
            // Sets the choice on both the SDK object and the stored string so both hold the same
            // value.
            consentInformation.consentStatus = ConsentStatus.PERSONALIZED
            storeConsentStatus(ConsentStore.personalizedStatus)
            dialog.cancel()
        }


        view.findViewById<Button>(R.id.nonPersonalized).setOnClickListener {
            consentInformation.consentStatus = ConsentStatus.NON_PERSONALIZED
            storeConsentStatus(ConsentStore.nonPersonalizedStatus)
            dialog.cancel()
        }
        dialog.show()
    }

    /**
     * Checks run in order: failure, purchase, then location, and only then whether consent is
     * missing or being ignored. A missing report makes require throw, which the catch turns into
     * false.
     */
    fun canShowConsentDialog(ignoreExistingConsent: Boolean): Boolean {
        return try {
            require(consentLoaded) { "Consent status not retrieved" }
            when {
                failed -> false
                purchaseHelper.isPurchased() -> false
                !consentInformation.isRequestLocationInEeaOrUnknown -> false
                ignoreExistingConsent -> true
                consentStatus == ConsentStore.unknownStatus -> true
                else -> false
            }
        } catch (ignore: Exception) {
            false
        }
    }

    private fun setupPurchaseButton(view: View, dialog: SmartAlertDialog, available: Boolean) {
        // When details are unavailable the buttons keep the visibility set in the layout.
        if (available) {
            val purchase = view.findViewById<Button>(R.id.buyNow)
            purchase.visibility = View.VISIBLE
            purchase.setOnClickListener {
                purchaseHelper.requestPurchase {
                    if (it) dialog.cancel()
                }
                // With consent already saved, the dialog closes at once. With consent still
                // unknown it stays open until the purchase callback reports success.
                if (consentStatus != ConsentStore.unknownStatus)
                    dialog.cancel()
            }
            view.findViewById<View>(R.id.buyLatter).visibility = View.GONE
        }
    }

    private fun storeConsentStatus(newStatus: String) {
        // Skips the write and the log when the value is unchanged, so repeated listener answers do
        // not rewrite storage.
        if (consentStatus == newStatus) return
        consentStatus = newStatus
        ConsentStore.setConsent(context, consentStatus)
        if (BrowserUtils.isDebugBuild(context))
            Log.d("AdsConsent", "The GDPR consent status is set to $consentStatus")
    }
}
