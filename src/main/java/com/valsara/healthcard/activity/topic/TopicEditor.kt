/*
 * Edits one topic in a custom dialog. openNewTopic or editTopic records the user and the optional
 * bound TopicItem, builds the dialog with createDialog, and then fills the title and date views.
 * OK validates the input and then either inserts a new TopicItem or updates the bound one through
 * the topic DAO. A bound topic also gets a Delete button that asks for confirmation first. The
 * chosen date is kept in the date view's tag and read back on save.
 */
package com.valsara.healthcard.activity.topic

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.DatePicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.model.bean.TopicItem
import app.cache.store.TopicDaoKt.getTopicDao
import com.valsara.healthcard.R
import com.valsara.healthcard.activity.dialogs.ConfirmDialog
import com.norrifen.smartalert.AlertLevel
import com.norrifen.smartalert.SmartAlertDialog
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class TopicEditor(private val context: AppCompatActivity) {
    private var dialog: SmartAlertDialog? = null
    private var bean: TopicItem? = null
    private lateinit var title: TextView

    // The selected date is kept as epoch millis in the view's tag.
    private lateinit var topicDate: TextView
    private var userId = -1L

    @SuppressLint("InflateParams")
    private fun createDialog() {
        // Nothing ever clears dialog, so a second open on the same instance throws
        // IllegalArgumentException.
        require(dialog == null) { "Dialog exists" }

        val view = LayoutInflater.from(context).inflate(R.layout.topic_dialog, null, false)
        title = view.findViewById(R.id.title)
        topicDate = view.findViewById(R.id.date)
        topicDate.setOnClickListener { showDatePicker() }
        val dialog = SmartAlertDialog(context, AlertLevel.Normal, false, false, true)
        dialog.setTitleText(context.getString(R.string.Topic))
        dialog.setCustomView(view)
        // The handler's value is the Boolean from createTopic or updateTopic, which is false when
        // validation fails.
        dialog.setPositiveButtonRes(R.string.OK) {
            if (bean == null) {
                createTopic()
            } else {
                updateTopic()
            }
        }
        dialog.setNegativeButtonRes(R.string.Cancel)
        this.dialog = dialog

        // Only existing topics can be deleted.
        if (bean != null) {
            dialog.setNeutralButtonRes(R.string.Delete) {
                confirmDelete()
                true
            }
        }
        this.dialog!!.show()
    }

    private fun validateInput(): Boolean {
        return when {
            TextUtils.isEmpty(title.text) -> {
                Toast.makeText(
                    context,
                    context.getString(R.string.GiveName),
                    Toast.LENGTH_LONG
                ).show()
                false
            }
            // The tag is always set by openNewTopic or editTopic before this runs, so the cast has
            // a Long to read; a value of 0 or less shows the GiveDate message.
            topicDate.tag as Long > 0 -> {
                true
            }
            else -> {
                Toast.makeText(
                    context,
                    context.getString(R.string.GiveDate),
                    Toast.LENGTH_LONG
                ).show()
                false
            }
        }
    }

    private fun createTopic(): Boolean {
        // If validation fails, this returns false before anything is read or saved.
        validateInput() || return false
        val name = title.text.toString()
        val date = topicDate.tag as Long
        // A new item gets -1L as its id, the stored userId as owner and an empty string as its
        // last field.
        val topic = TopicItem(-1L, userId, name, date, "")
        getTopicDao(context).insert(topic)
        return true
    }

    private fun confirmDelete() {
        ConfirmDialog(context).showConfirm(
            R.string.DeleteTopicTitle,
            R.string.DeleteTopicHint
        ) {
            getTopicDao(context).delete(bean!!.id)
        }
    }

    private fun showDatePicker() {
        // A tag of 0 opens the picker on today's date.
        var result = topicDate.tag as Long
        val cal = Calendar.getInstance()
        if (result != 0L) {
            cal.timeInMillis = result
        }
        // Dates are normalised to noon.
        cal[Calendar.HOUR_OF_DAY] = 12
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        val day = cal[Calendar.DAY_OF_MONTH]
        val month = cal[Calendar.MONTH]
        val year = cal[Calendar.YEAR]
        DatePickerDialog(
            context,
            { _: DatePicker?, pickedYear: Int, monthOfYear: Int, dayOfMonth: Int ->
                cal[Calendar.DAY_OF_MONTH] = dayOfMonth
                cal[Calendar.MONTH] = monthOfYear
                cal[Calendar.YEAR] = pickedYear
                // Only a confirmed pick changes the tag. This is the only place the noon time is
                // applied, so the current-time default from openNewTopic keeps its time of day
                // unless a date is picked.
                result = cal.timeInMillis
                topicDate.tag = result
                topicDate.text = DateFormat.getDateInstance().format(Date(result))
            }, year, month, day
        ).show()
    }

    private fun updateTopic(): Boolean {
        validateInput() || return false
        // Reached only from the OK handler when bean was non-null at dialog creation.
        val bean = this.bean ?: throw IllegalArgumentException("No bean")
        bean.name = title.text.toString()
        bean.date = topicDate.tag as Long
        getTopicDao(context).update(bean)
        return true
    }

    fun openNewTopic(userId: Long) {
        require(userId >= 0) { "Illegal user ID" }

        this.userId = userId
        // The title and date views exist only after createDialog, so they are filled after this
        // call.
        createDialog()
        title.text = ""
        val date = System.currentTimeMillis()
        topicDate.tag = date
        topicDate.text = DateFormat.getDateInstance().format(Date(date))
    }

    fun editTopic(bean: TopicItem) {
        // bean must be assigned before createDialog, which reads it to choose update over create
        // and to add the Delete button.
        this.bean = bean
        userId = bean.ownerId
        createDialog()
        title.text = bean.name
        topicDate.tag = bean.date
        // The shown text comes from bean.dateText instead of being formatted from the tag.
        topicDate.text = bean.dateText
    }
}
