/*
 * Wraps the Play Billing client behind a counted connection: every operation goes through
 * withClient, which opens a connection only when no other operation holds one, and must be matched
 * by a releaseClient call, which ends the connection when the count drops back to zero. At
 * construction it connects once, records whether the client was ready and whether subscriptions
 * are supported, acknowledges outstanding purchases, and then sets the initialized flag that the
 * public queries wait on through whenInitialized. A purchase stores its SKU, callback and payload
 * in fields that onPurchasesUpdated reads, answers, clears and then releases. Results the user
 * should see are queued as alerts on the lifecycle tracker.
 */
package app.billing

import android.app.Application
import android.content.Context
import app.alerts.AlertLifecycleCallbacks
import app.alerts.SignatureVerifier
import app.threads.waitForCondition
import app.common.util.SingletonHolder
import com.valsara.healthcard.R
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.norrifen.smartalert.AlertLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Handles all communication with Google Play billing backend
class BillingManager private constructor(application: Application) : PurchasesUpdatedListener {

    // Null if not connected to the billing client
    private var billingClient : BillingClient? = null
    // Purchase callback
    private var purchaseCallback: ((purchased: Boolean, signatureInvalid: Boolean) -> Unit)? = null
    // Details of the SKU we're trying to buy
    private var pendingSkuDetails: SkuDetails? = null
    // Used to verify the purchase signature
    private var pendingPayload: String? = null
    // Activity tracker instance
    private val appContext: Context = application.applicationContext
    /**
     * Registered with the application in init; it supplies the foreground activity for the billing
     * flow, the test-build check and the alert queue.
     */
    private val activityTracker = AlertLifecycleCallbacks(application)
    // Set to true once the initial client setup has finished
    private var isInitialized = false

    /**
     * Set from the client's isReady during the init connection; checkOwned reports it for
     * BillingType.PRODUCT, so false makes product queries answer false or null without connecting.
     */
    private var productOwned = false
    /**
     * True when the client answers OK for the subscriptions feature; checkOwned reports it for
     * BillingType.SUBSCRIPTION.
     */
    private var subscriptionSupported = false

    /**
     * True from building a new client until its setup finishes or the service disconnects.
     */
    private var isConnecting = false
    /**
     * Number of withClient calls not yet matched by releaseClient; only a step from 0 to 1 starts
     * a connection, and only a return to 0 ends it. Example: the init connection plus a
     * checkPurchased call give 2, and the first release leaves 1, so the client stays open.
     */
    private var connectionDepth = 0

    /**
     * The holder builds the single instance from an Application through the private constructor.
     */
    companion object : SingletonHolder<BillingManager, Application>(::BillingManager) {
        /**
         * Synchronously reads cached purchases of the given type and returns the first whose sku
         * equals productID, or null when the query is not OK, the list is null or nothing matches.
         */
        private fun findPurchase(client: BillingClient, productID: String, purchaseType: BillingType): Purchase? {
            val purchaseResult = client.queryPurchases(purchaseType.skuType)
            if (purchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchaseResult.purchasesList?.firstOrNull {
                    it.sku == productID
                }?.let {
                    return it
                }
            }

            return null
        }
    }

    /**
     * The finally block sets isInitialized even if the feature check or an acknowledgement throws.
     * If setup fails or the service disconnects first, this block never runs and the flag stays
     * false.
     */
    init {
        // Track activity lifecycle
        application.registerActivityLifecycleCallbacks(activityTracker)
        withClient {
            try {
                productOwned = it.isReady
                val subsResult = it.isFeatureSupported("subscriptions")
                subscriptionSupported = subsResult.responseCode == BillingClient.BillingResponseCode.OK

                // Outstanding purchases of both types are acknowledged only when the client was
                // ready or subscriptions are supported.
                if (productOwned || subscriptionSupported) {
                    acknowledgeUnacknowledged(it, BillingType.PRODUCT)
                    acknowledgeUnacknowledged(it, BillingType.SUBSCRIPTION)
                }
            } finally {
                isInitialized = true
                // Drops the init connection's count; if no other operation holds the connection,
                // it ends here.
                releaseClient()
            }
        }
    }

    /**
     * Nested calls reuse billingClient directly, while the outermost call builds and connects a
     * new client and runs onClient later, from the setup callback. Each caller takes one count and
     * must call releaseClient once it is done, apart from the failure paths below, which release
     * it themselves.
     */
    private fun withClient(onClient: (BillingClient) -> Unit) {
        connectionDepth++

        if (connectionDepth > 1) {
            if (isConnecting) {
                GlobalScope.launch(Dispatchers.IO) {
                    waitForCondition(1000) {
                        !isConnecting
                    }
                }
            }

            // In a nested call, billingClient is null while the first connection is still setting
            // up or after it failed; the nested call then gives back its count and returns without
            // running onClient.
            val client = billingClient

            if (client == null) {
                releaseClient()
                return
            }

            onClient(client)
            return
        }

        // Reached only when the count has just gone from 0 to 1.
        isConnecting = true

        // Reinitialise the billing client
        val newClient = BillingClient.newBuilder(appContext)
                .setListener(this)
                .enablePendingPurchases()
                .build()

        // The listener is called back later, so withClient returns before onClient runs.
        newClient.startConnection(object: BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                // On disconnect or failed setup, the count taken by this call is given back and
                // onClient is never invoked, so the caller's callback is not called.
                isConnecting = false
                releaseClient()
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    billingClient = newClient
                    isConnecting = false
                    // billingClient is assigned before onClient runs, so nested withClient calls
                    // made from inside onClient find it.
                    onClient(newClient)
                } else {
                    isConnecting = false
                    releaseClient()
                }
            }
        })
    }

    /**
     * Calls at a count of zero do nothing, so the count never goes negative. At zero the
     * connection is ended only if the client is ready, but billingClient is cleared either way, so
     * the next withClient builds a fresh client.
     */
    private fun releaseClient() {
        if (connectionDepth > 0) {
            connectionDepth--
            if (connectionDepth == 0) {
                val client = billingClient
                if (client != null) {
                    if (client.isReady)
                        client.endConnection()

                    billingClient = null
                }
            }
        }
    }

    /**
     * The connection count taken here is held across the billing flow and given back by
     * onPurchasesUpdated when the result arrives. With no foreground activity nothing is launched
     * and onPurchase is not called.
     */
    fun launchPurchaseFlow(skuDetails: SkuDetails, payload: String?, onPurchase: (purchased: Boolean, signatureInvalid: Boolean) -> Unit) {
        withClient {
            val activity = currentActivity()

            if (activity != null) {
                try {
                    // Only one purchase may be pending at a time; a second request gets a warning
                    // alert and is answered with (false, false).
                    if (pendingSkuDetails != null) {
                        activityTracker.enqueueAlert(R.string.purchase, R.string.purchase_warning, AlertLevel.Warning)
                        onPurchase(false, false)
                        return@withClient
                    }

                    // Stored before launching so onPurchasesUpdated can match the result to this
                    // SKU, callback and payload.
                    pendingSkuDetails = skuDetails
                    purchaseCallback = onPurchase
                    pendingPayload = payload

                    val builder = BillingFlowParams.newBuilder()
                    builder.setSkuDetails(skuDetails)
                    it.launchBillingFlow(activity, builder.build())
                } catch (e: Exception) {
                    // A failed launch gives back the count; onPurchase is not called in this case.
                    releaseClient()
                }
            }

        }
    }

    /**
     * Runs onInit at once if init has finished; otherwise it runs on an IO-dispatcher coroutine
     * after waitForCondition on the flag with 2000, so it may run off the main thread.
     */
    fun whenInitialized(onInit: () -> Unit) {
        if (isInitialized) {
            onInit()
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                waitForCondition(2000) { isInitialized }
                onInit()
            }
        }
    }

    // Purchase update handler
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        // Results that arrive with no connection or no pending SKU are ignored and leave the
        // pending fields untouched.
        val client = billingClient ?: return
        val skuDetails = pendingSkuDetails ?: return
        // launchPurchaseFlow sets purchaseCallback together with pendingSkuDetails, so it is
        // expected to be set here.
        val callback = purchaseCallback!!
        val signature = pendingPayload
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            // Find the purchase for the pending SKU
            val purchase = list.firstOrNull { it.sku == skuDetails.sku }

            // Check the purchase id and signature at this point
            val signatureInvalid = if (purchase != null) {
                // A null payload skips verification and counts as valid; otherwise the payload is
                // checked against the purchase token and signature. A result list without the
                // pending SKU counts as invalid.
                signature != null && !SignatureVerifier.verify(signature, purchase.purchaseToken, purchase.signature)
            } else {
                true
            }

            // Test builds show the verification outcome as an alert.
            if (activityTracker.isTestBuild()) {
                activityTracker.enqueueAlert(R.string.signature_title, if (signatureInvalid) R.string.signature_invalid else R.string.signature_valid, AlertLevel.Success)
            }

            if (purchase != null) {
                // Passing true makes a failed acknowledgement show an error alert.
                acknowledgePurchase(client, purchase, true)
            }
            // Reports purchased even when signatureInvalid is true; the caller decides what to do
            // with an invalid signature.
            callback(true, signatureInvalid)
        } else {
            var message: Int
            var title: Int
            var level: AlertLevel
            // Each branch picks the alert's title, message and level. ITEM_ALREADY_OWNED answers
            // (true, false) as purchased, while cancellation and every other code answer (false,
            // false).
            if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                title = R.string.error_generic
                message = R.string.purchase_cancelled
                level = AlertLevel.Warning
                callback(false, false)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                title = R.string.already_owned
                message = R.string.purchase_already_owned
                level = AlertLevel.Warning
                callback(true, false)
            } else {
                title = R.string.error_generic
                message = R.string.error_network
                level = AlertLevel.Error
                callback(false, false)
            }
            activityTracker.enqueueAlert(title, message, level)
        }

        // Clearing these lets the next purchase start; the release matches the withClient call in
        // launchPurchaseFlow.
        pendingSkuDetails = null
        purchaseCallback = null
        pendingPayload = null

        releaseClient()
    }

    // Accesses the current activity
    fun currentActivity() = activityTracker.getCurrentActivity()

    // Query if an SKU is available
    fun querySkuDetails(productID: String, purchaseType: BillingType, notifyOnError : Boolean, onSkuDetails: (skuDetails: SkuDetails?) -> Unit) {
        // The init flags are checked first; an unsupported type answers null, with an optional
        // alert, without connecting.
        checkOwned(purchaseType) {
            if (!it) {
                onSkuDetails(null)
                if (notifyOnError) {
                    activityTracker.enqueueAlert(R.string.purchase, R.string.sku_wrong_platform, AlertLevel.Error)
                }
            } else {
                withClient {
                    try {
                        val skuList = arrayListOf(productID)

                        val params = SkuDetailsParams.newBuilder()
                        params.setSkusList(skuList)
                                .setType(purchaseType.skuType)

                        // The count is given back inside the async response, not when this call
                        // returns.
                        it.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                    // With an OK response the list is expected to be non-null;
                                    // only an exact sku match counts as found.
                                    val skuDetails = skuDetailsList!!.firstOrNull { it.sku == productID }
                                    if (skuDetails != null) {
                                        // we found our sku, notify the caller
                                        onSkuDetails(skuDetails)
                                    } else {
                                        // we did not
                                        onSkuDetails(null)
                                        if (notifyOnError) {
                                            activityTracker.enqueueAlert(R.string.purchase, R.string.sku_not_found, AlertLevel.Warning)
                                        }
                                    }
                                } else {
                                    onSkuDetails(null)
                                    // errors or no products, we notify the caller with a null
                                    if (notifyOnError) {
                                        activityTracker.enqueueAlert(R.string.purchase, R.string.sku_not_found, AlertLevel.Warning)
                                    }
                                }
                                releaseClient()
                            }
                        })
                    } catch (e: Exception) {
                        // Only a throw while building or sending the query releases here, and
                        // onSkuDetails is not called then.
                        releaseClient()
                    }
                }
            }
        }
    }

    // Checks billing support
    fun checkOwned(purchaseType: BillingType, onChecked: (support: Boolean) -> Unit) {
        // Answers from the flags recorded at init, without opening a connection.
        whenInitialized {
            onChecked(
                    when (purchaseType) {
                        BillingType.PRODUCT -> {
                            productOwned
                        }
                        BillingType.SUBSCRIPTION -> {
                            subscriptionSupported
                        }
                    })
        }

    }

    // Check if a product was already purchased
    fun checkPurchased(productID: String, purchaseType: BillingType, onResult: (purchased: Boolean) -> Unit) {
        checkOwned(purchaseType) {
            if (!it) {
                onResult(false)
            } else {
                withClient {
                    try {
                        // findPurchase reads synchronously, so the finally block can release right
                        // after; any exception answers false.
                        val purchase = findPurchase(it, productID, purchaseType)
                        onResult(purchase != null)
                    } catch (e: Exception) {
                        onResult(false)
                    } finally {
                        releaseClient()
                    }
                }
            }
        }
    }

    /**
     * The acknowledgement is sent asynchronously and its result is handled in the listener;
     * showError decides whether a failure is shown as an alert.
     */
    private fun acknowledgePurchase(client: BillingClient, purchase: Purchase, showError: Boolean) {
        val params = AcknowledgePurchaseParams.newBuilder()
        params.setPurchaseToken(purchase.purchaseToken)
        var complete = false
        client.acknowledgePurchase(params.build(), object : AcknowledgePurchaseResponseListener {
            override fun onAcknowledgePurchaseResponse(acknowledgeResult: BillingResult) {
                if (acknowledgeResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    if (showError) {
                        activityTracker.enqueueAlert(R.string.purchase, R.string.purchase_ack_failed, AlertLevel.Error)
                    }
                }
                complete = true
            }
        })

        GlobalScope.launch(Dispatchers.IO) {
            waitForCondition(1000) { complete }
        }
    }

    // Acknowledge existing purchases
    private fun acknowledgeUnacknowledged(client: BillingClient, purchaseType: BillingType) {
        // Acknowledges, without alerts, each cached purchase of the type that is not yet
        // acknowledged; a failed query skips them all.
        val purchaseResult = client.queryPurchases(purchaseType.skuType)
        if (purchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchaseResult.purchasesList?.forEach {
                // Acknowledge purchase if not already done
                if (!it.isAcknowledged) {
                    acknowledgePurchase(client, it, false)
                }
            }
        }
    }
}
