package com.valsara.healthcard.activity

import android.content.Intent
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import ads.gdpr.GDPRHelper
import com.valsara.healthcard.R
import com.valsara.healthcard.activity.user.UserActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity: AppCompatActivity() {

    private var delayJob: Job? = null


    private fun delayStarting() {
        // Wait one second before opening the user screen. A wait from an earlier resume is
        // cancelled, so the screen opens once. The job is cleared first so that
        // openUserActivity does not cancel the coroutine that is calling it.
        delayJob?.cancel()
        delayJob = GlobalScope.launch(Dispatchers.Main) { delay(1000L)
            delayJob = null
            openUserActivity()
        }
    }


    private fun checkNetwork() {
        // Shows the consent dialog when possible, otherwise goes straight to the delayed start
        GDPRHelper(this) { helper: GDPRHelper, _: String, _: String? ->

            when {
                    // After the dialog closes, continue only if consent no longer needs to be
                    // asked.
                    helper.canShowConsentDialog(false) -> helper.showConsentDialog { if (!helper.canShowConsentDialog(false)) delayStarting() }
                    else -> delayStarting()
                }
            }
        }


    private fun openUserActivity() {
        delayJob?.cancel()
        startActivity(Intent(this, UserActivity::class.java))
        finish()
    }


    /**
     * Back skips the wait and opens the user screen at once.
     */
    override fun onBackPressed() { openUserActivity() }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        requestWindowFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.splash_activity)
    }


    override fun onDestroy() {
        super.onDestroy()
        delayJob?.cancel()
        delayJob = null
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, so consent is checked again each time the screen returns.
        checkNetwork()
    }
}
