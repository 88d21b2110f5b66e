package com.valsara.healthcard.activity.dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.browser.BrowserUtils
import com.valsara.healthcard.R
import com.valsara.healthcard.application.ApplicationStatsKt

/**
 * Rating: opens the app's store page, or asks whether the user wants to rate now, later or never.
 */
class RateDialog(private val activity: Activity) {

    private val stats = ApplicationStatsKt.getApplicationStats(activity)

    /**
     * Opens the store page of this app and counts the app as rated, so the rate entries hide and
     * no more prompts are due; the options menu is prepared again so its rate item hides.
     */
    fun openStore() {
        BrowserUtils.openUrl(activity, STORE_URL + activity.packageName)
        stats.setRated(true)
        activity.invalidateOptionsMenu()
    }

    /**
     * Asks for a rating. Rate opens the store, Later asks again after the usual delay, Never stops
     * asking; Back or a tap outside counts as Later. [onDone] runs once, after the choice.
     */
    fun showRateDialog(onDone: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.RateTitle)
            .setMessage(R.string.RateHint)
            .setPositiveButton(R.string.RateNow) { _, _ ->
                openStore()
                onDone()
            }
            .setNeutralButton(R.string.RateLater) { _, _ ->
                stats.recordLastAsk()
                onDone()
            }
            .setNegativeButton(R.string.RateNever) { _, _ ->
                stats.markDontRate()
                onDone()
            }
            .setOnCancelListener {
                stats.recordLastAsk()
                onDone()
            }
            .show()
    }

    private companion object {
        const val STORE_URL = "https://play.google.com/store/apps/details?id="
    }
}
