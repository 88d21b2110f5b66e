/*
 * Builds a one-button alert titled with the app's name, whose message fills the version text into
 * the AboutVersion format string.
 */
package com.valsara.healthcard.activity.dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.valsara.healthcard.R

/**
 * Shows the app's name and the given version text.
 */
class AboutDialog(private val activity: Activity, private val version: String) {

    fun show() {
        // OK has no listener; it only closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(activity.getString(R.string.AboutVersion, version))
            .setPositiveButton(R.string.OK, null)
            .show()
    }
}
