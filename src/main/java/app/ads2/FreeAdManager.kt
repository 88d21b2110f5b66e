/*
 * Tracks whether the ad-removal product has been bought and runs its purchase. On creation it
 * decodes a key from four string resources on a background coroutine. It then asks BillingManager
 * on the main thread whether products are owned and, if so, whether productId was bought, stores
 * the answer in ConsentStore and sets initialized. isPurchased and requestPurchase call
 * waitForInit before reading ConsentStore and the ad flags. requestPurchase checks those flags,
 * ownership and SKU details, then showPurchaseDialog shows a dialog whose buy button starts the
 * billing flow with the decoded key, while purchasePending refuses overlapping requests.
 */
package app.ads2

import android.annotation.SuppressLint
import android.app.Application
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.billing.BillingManager
import app.billing.BillingType
import app.browser.BrowserUtils
import app.crypto.CryptUtil
import app.resources.LayoutIds
import com.valsara.healthcard.R
import app.util.SingletonHolder
import com.android.billingclient.api.SkuDetails
import com.norrifen.ads.add.ConsentStore
import com.norrifen.smartalert.AlertLevel
import com.norrifen.smartalert.SmartAlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come from the companion's getInstance; here the testing
 * flag only adds a debug log line.
 */
class FreeAdManager private constructor(private val application: Application, testing: Boolean) {

    companion object: SingletonHolder<FreeAdManager, Application, Boolean>(::FreeAdManager) {
        /**
         * This is the product id that is checked and bought. markTestPurchase swaps in the test id
         * only when testing is true and BrowserUtils reports a debug build.
         */
        var productId = "com.valsara.premium.ad"
            private set

        override fun markTestPurchase(arg1: Application, testing: Boolean) {
            if (testing && BrowserUtils.isDebugBuild(arg1)) {
                productId = "android.test.purchased"
            }
        }
    }

    val billingManager: BillingManager
    private var initialized: Boolean = false
    /**
     * It holds the decoded key, or an empty string when decoding throws or the purchase is already
     * recorded, and it is handed to launchPurchaseFlow.
     */
    private lateinit var appKeyBase64: String
    /**
     * It is set in requestPurchase once ownership is confirmed. It is cleared on dialog dismissal,
     * when the flow returns, or when details or an activity are missing.
     */
    private var purchasePending = false
    private var adLoadFailed = false
    private var adShownRecently = false

    init {
        if (testing) {
            Log.d("Brightfield", "Instance is for testing purpose")
        }
        billingManager = BillingManager.getInstance(application)
        val application = this.application.applicationContext
        if (!ConsentStore.isFreeAd(application)) {
            val resources = application.resources
            val k1 = resources.getString(R.string.KAdmob)
            val r1 = resources.getString(R.string.RFree)
            val s1 = resources.getString(R.string.SFree)
            val m1 = resources.getString(R.string.MFree)
            // Decoding runs off the main thread, and the billing checks then switch to
            // Dispatchers.Main.
            GlobalScope.launch {
                appKeyBase64 = try {
                    CryptUtil.decode(k1, r1, s1, m1)
                } catch (_: Exception) {
                    // Once set, this makes shouldShowAds and canPurchase return false for the life
                    // of the instance.
                    adLoadFailed = true
                    ""
                }
                withContext(Dispatchers.Main) {
                    // When nothing is owned, initialized is set at once. Otherwise it is set only
                    // after the purchase check, whose result overwrites the stored flag.
                    billingManager.checkOwned(BillingType.PRODUCT) { owned ->
                        if (owned) {
                            billingManager.checkPurchased(productId, BillingType.PRODUCT) { purchased ->
                                ConsentStore.setFreeAd(application, purchased)
                                initialized = true
                            }
                        } else {
                            initialized = true
                        }
                    }
                }
            }
        } else {
            // Because the purchase is already recorded, no key or billing query is needed and
            // initialization finishes synchronously.
            appKeyBase64 = ""
            initialized = true
        }
    }

    /**
     * With all three flags false the result is true, and any single one being true makes it false.
     */
    fun shouldShowAds(): Boolean = !isPurchased() && !adLoadFailed && !adShownRecently

    val canPurchase: Boolean get() = !purchasePending && shouldShowAds()

    fun isPurchased(): Boolean {
        waitForInit()
        return ConsentStore.isFreeAd(application)
    }

    /**
     * onResult gets false on every refusal path and true only after the purchase flow reports
     * success.
     */
    fun requestPurchase(onResult: ((Boolean) -> Unit)?) {
        waitForInit()
        if (purchasePending) {
            onResult?.invoke(false)
            return
        }
        if (!shouldShowAds()) {
            onResult?.invoke(false)
            return
        }
        billingManager.checkOwned(BillingType.PRODUCT) { owned ->
            if (!owned) {
                onResult?.invoke(false)
                return@checkOwned
            }
            purchasePending = true
            billingManager.querySkuDetails(productId, BillingType.PRODUCT, notifyOnError = true) { details ->
                showPurchaseDialog(details, onResult)
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun showPurchaseDialog(details: SkuDetails?, onResult: ((Boolean) -> Unit)?) {
        // Null details mean the SKU query failed, so the pending flag is released for a later
        // retry.
        if (details == null) {
            purchasePending = false
            onResult?.invoke(false)
            return
        }
        val activity = billingManager.currentActivity() ?: run {
            purchasePending = false
            onResult?.invoke(false)
            return
        }
        val view = activity.layoutInflater.inflate(LayoutIds.adLayout, null)
        view.findViewById<TextView>(R.id.price).text = details.price
        if (BrowserUtils.hasBrowser(activity)) {
            view.findViewById<TextView>(R.id.privacy).setOnClickListener {
                val url = activity.getString(R.string.PrivacyURL)
                BrowserUtils.openUrl(activity, url)
            }
        } else {
            view.findViewById<TextView>(R.id.privacy).visibility = View.GONE
        }
        val alert = SmartAlertDialog(activity, AlertLevel.CustomImage, clipContent = false, centerTitle = false).apply {
            setCustomImageRes(R.drawable.ic_launcher)
            setTitleRes(R.string.PurchaseTitle)
            setCustomView(view)
            // Clearing the flag here lets a dismissed dialog be followed by a new request.
            setDismissListener {
                purchasePending = false
            }
        }
        // Declining swaps the dialog content for an error message, and its OK button reports
        // false.
        view.findViewById<Button>(R.id.decline).setOnClickListener {
            alert.setTitleRes(R.string.ErrorTitle)
            alert.setCustomView(null)
            alert.setMessageRes(R.string.ErrorMessage)
            alert.setPositiveButtonRes(R.string.OK) {
                onResult?.invoke(false)
                true
            }
        }
        view.findViewById<Button>(R.id.buy).setOnClickListener {
            billingManager.launchPurchaseFlow(details, appKeyBase64) { success, token ->
                purchasePending = false
                if (!success) {
                    onResult?.invoke(false)
                    return@launchPurchaseFlow
                }
                // The purchase is stored before onResult runs, so isPurchased already returns true
                // inside the callback.
                ConsentStore.setFreeAd(application, true)
                onResult?.invoke(true)
                billingManager.currentActivity()?.let { activity ->
                    SmartAlertDialog(activity, AlertLevel.Success, true, true).apply {
                        setTitleRes(R.string.Success)
                        setMessageRes(R.string.Thanks)
                        setNeutralButtonRes(R.string.OK)
                        // The thank-you dialog closes on its own after 2000 ms.
                        setAutoDismiss(2000L)
                        show()
                    }
                }
            }
            // The purchase dialog closes as soon as the flow is launched, and the flow's callback
            // arrives later.
            alert.cancel()
        }
        alert.show()
    }

    private fun waitForInit() {
        // When initialized is false, it opens a blocking scope that starts a main-thread coroutine
        // checking the flag every 10 ms.
        if (!initialized) {
            runBlocking {
                GlobalScope.launch(Dispatchers.Main) {
                    while (!initialized) {
                        delay(10)
                    }
                }
            }
        }
    }
}
