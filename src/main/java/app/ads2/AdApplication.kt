/*
 * Reads the AdMob application ID from the manifest meta-data at startup, checks it, and exposes
 * the part before the tilde as accountId. The SDK is then initialized in a coroutine on the main
 * dispatcher, so onCreate returns before that work runs. A missing or malformed ID throws
 * IllegalStateException from onCreate.
 */
package app.ads2

import android.app.Application
import android.content.pm.PackageManager
import android.util.Log
import app.browser.BrowserUtils
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class AdApplication : Application() {

    companion object {
        /**
         * Set only in onCreate, so reading accountId before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var adMobAccount: String

        private fun  applyInitialized(isOk:Boolean) {}

        internal fun markInitialized(companion: AdApplication.Companion,isOk:Boolean) {
            companion.applyInitialized(isOk)
        }

        val accountId:String
            get() = adMobAccount
    }

    override fun onCreate() {
        super.onCreate()

        // Extract AdMob App ID From Manifest

        val appInfo = applicationContext.packageManager.getApplicationInfo(applicationContext.packageName,
                PackageManager.GET_META_DATA)

        // metaData is null when the manifest declares no meta-data entries at all.
        val metaData = appInfo.metaData ?: throw IllegalStateException("AdMob App ID not found in the manifest!")

        val apIdKey =  metaData.keySet()?.firstOrNull() { it == "com.google.android.gms.ads.APPLICATION_ID" } ?: throw IllegalStateException("AdMob App ID not found in the manifest!")

        val apIdText = appInfo.metaData.getString(apIdKey) ?: throw IllegalStateException("AdMob App ID not found in the manifest!")

        // For an ID of the form prefix~suffix this keeps prefix; with no tilde, substringBefore
        // returns the whole string, which the next check rejects.
        val accId = apIdText.substringBefore('~')

        if ( accId == apIdText ) throw IllegalStateException("Illegal AdMob App ID (no tilde)")

        adMobAccount = accId

        // Initialize SDK Asyncronously

        GlobalScope.launch(Dispatchers.Main) {
            val start = System.currentTimeMillis()
            // The full ID, not only the account part, is passed to the SDK.
            MobileAds.initialize(this@AdApplication,apIdText)
            markInitialized(Companion,true)

            if ( BrowserUtils.isDebugBuild(this@AdApplication)) Log.d("AdApp","SDK initialization took ${System.currentTimeMillis() - start} ms")
        }
        if ( BrowserUtils.isDebugBuild(this)) Log.d("AdApp","App Created")
    }
}
