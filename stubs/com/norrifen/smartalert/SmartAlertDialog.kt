// Stand-in for the SmartAlertDialog library (com.norrifen.smartalert): an alert built on
// AppCompat's AlertDialog with a level icon or progress bar, a title, a message or custom view
// and up to three buttons. Everything can still be changed while the dialog is showing.
package com.norrifen.smartalert

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat

enum class AlertLevel { Normal, CustomImage, Progress, Success, Warning, Error }

/**
 * @param animate whether the window animates in and out
 * @param clipContent whether the message and custom view scroll inside the dialog's height
 * @param centerTitle whether the title is centred rather than aligned to the start
 */
class SmartAlertDialog(
    context: Context,
    level: AlertLevel,
    animate: Boolean = true,
    clipContent: Boolean,
    centerTitle: Boolean = false
) {
    private val image = ImageView(context)
    private val title = TextView(context)
    private val message = TextView(context)
    private val custom = FrameLayout(context)
    private val neutral = newButton(context)
    private val negative = newButton(context)
    private val positive = newButton(context)
    private val dialog: AlertDialog

    init {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        image.visibility = View.GONE
        title.visibility = View.GONE
        TextViewCompat.setTextAppearance(title, android.R.style.TextAppearance_Material_Title)
        title.gravity = if (centerTitle) Gravity.CENTER_HORIZONTAL else Gravity.START
        message.visibility = View.GONE
        TextViewCompat.setTextAppearance(message, android.R.style.TextAppearance_Material_Body1)
        when (level) {
            AlertLevel.Success -> showIcon(android.R.drawable.ic_dialog_info, Color.rgb(0x38, 0x8E, 0x3C))
            AlertLevel.Warning -> showIcon(android.R.drawable.ic_dialog_alert, Color.rgb(0xF5, 0x7C, 0x00))
            AlertLevel.Error -> showIcon(android.R.drawable.ic_dialog_alert, Color.rgb(0xD3, 0x2F, 0x2F))
            else -> {}
        }

        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(message)
            addView(custom)
        }
        val buttons = LinearLayout(context).apply {
            gravity = Gravity.END
            addView(neutral)
            addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
            addView(negative)
            addView(positive)
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
            addView(image, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
            if (level == AlertLevel.Progress) {
                addView(ProgressBar(context), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
            }
            addView(title, MATCH_PARENT, WRAP_CONTENT)
            val content = if (clipContent) ScrollView(context).apply { addView(body) } else body
            addView(content, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1f))
            addView(buttons, MATCH_PARENT, WRAP_CONTENT)
        }
        dialog = AlertDialog.Builder(context).setView(root).create()
        if (!animate) {
            dialog.window?.setWindowAnimations(0)
        }
    }

    private fun newButton(context: Context) =
        Button(context, null, android.R.attr.buttonBarButtonStyle).apply { visibility = View.GONE }

    private fun showIcon(drawableRes: Int, color: Int) {
        setCustomImageRes(drawableRes)
        image.setColorFilter(color)
    }

    fun setCustomImageRes(drawableRes: Int) {
        image.setImageResource(drawableRes)
        image.visibility = View.VISIBLE
    }

    fun setTitleText(text: String) {
        title.text = text
        title.visibility = View.VISIBLE
    }

    fun setTitleRes(textRes: Int) = setTitleText(title.context.getString(textRes))

    fun setMessage(text: String) {
        message.text = text
        message.visibility = View.VISIBLE
    }

    fun setMessageRes(textRes: Int) = setMessage(message.context.getString(textRes))

    /**
     * Shows [view] below the message, replacing any earlier one; null removes it.
     */
    fun setCustomView(view: View?) {
        custom.removeAllViews()
        if (view != null) {
            custom.addView(view)
        }
    }

    /**
     * [onClick] returns whether the dialog closes; without one the button just closes it.
     */
    fun setPositiveButtonRes(textRes: Int, onClick: ((SmartAlertDialog) -> Boolean)?) =
        setButton(positive, textRes, onClick)

    fun setNegativeButtonRes(textRes: Int, onClick: ((SmartAlertDialog) -> Boolean)? = null) =
        setButton(negative, textRes, onClick)

    fun setNeutralButtonRes(textRes: Int, onClick: ((SmartAlertDialog) -> Boolean)? = null) =
        setButton(neutral, textRes, onClick)

    private fun setButton(button: Button, textRes: Int, onClick: ((SmartAlertDialog) -> Boolean)?) {
        button.setText(textRes)
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            if (onClick?.invoke(this) != false) {
                dialog.dismiss()
            }
        }
    }

    /**
     * [listener] runs whenever the dialog goes away, by a button, cancel or auto-dismiss.
     */
    fun setDismissListener(listener: (SmartAlertDialog) -> Unit) {
        dialog.setOnDismissListener { listener(this) }
    }

    /**
     * Closes the dialog [millis] milliseconds from now.
     */
    fun setAutoDismiss(millis: Long) {
        Handler(Looper.getMainLooper()).postDelayed({ dialog.dismiss() }, millis)
    }

    fun show() = dialog.show()

    fun cancel() = dialog.cancel()
}
