package com.valsara.healthcard.activity.dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.valsara.healthcard.R

/**
 * Asks the user to confirm an action, typically a delete. Only OK runs the action; Cancel, Back
 * and a tap outside leave everything as it was.
 */
class ConfirmDialog(private val activity: Activity) {

    fun showConfirm(titleRes: Int, messageRes: Int, onConfirm: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(R.string.OK) { _, _ -> onConfirm() }
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }
}
