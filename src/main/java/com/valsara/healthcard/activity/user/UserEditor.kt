/*
 * Shows a modal form for one user item, either blank through clearForm or prefilled through
 * fillForm, each of which first calls createDialog to inflate the views and show the dialog. The
 * positive button validates the fields and then inserts a new item or writes the edits into
 * editedUser, while the neutral button asks for confirmation and deletes. The birth date lives in
 * the birthDate view's tag as epoch millis, with 0 meaning no date, and only clearForm, fillForm
 * and the date picker write it. Because dialog is never reset, each UserEditor can build its
 * dialog only once.
 */
package com.valsara.healthcard.activity.user

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.cache.store.UserDaoKt.getUserDao
import app.model.bean.UserItem
import com.valsara.healthcard.R
import com.valsara.healthcard.activity.dialogs.ConfirmDialog
import com.norrifen.smartalert.AlertLevel
import com.norrifen.smartalert.SmartAlertDialog
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class UserEditor(private val context: AppCompatActivity) {

    /**
     * These views are assigned only in createDialog, so any code that reads them must run after it
     * or it throws UninitializedPropertyAccessException.
     */
    private lateinit var lastName : TextView
    private lateinit var firstName : TextView
    private lateinit var birthDate : TextView
    private lateinit var sexMale : RadioButton
    private lateinit var sexFemale : RadioButton
    private lateinit var weight : EditText
    private lateinit var size: EditText

    /**
     * Null means the form creates a new user; a value means the form edits that item in place.
     */
    private var editedUser : UserItem? = null

    private var dialog : SmartAlertDialog? = null

    @SuppressLint("InflateParams")
    private fun createDialog() {
        // A second clearForm or fillForm on the same instance ends here, because dialog keeps its
        // first value.
        if ( dialog != null ) {
            throw IllegalArgumentException("Dialog exist")
        }
        val content = LayoutInflater.from(context).inflate(R.layout.user_dialog, null, false)
        lastName = content.findViewById(R.id.lastName)
        firstName = content.findViewById(R.id.firstName)
        birthDate = content.findViewById(R.id.birthDay)
        // The picker both reads the current date from the tag and writes the new one back into it.
        birthDate.setOnClickListener { showDatePicker() }
        sexMale = content.findViewById(R.id.sexMale)
        sexFemale = content.findViewById(R.id.sexFemale)
        weight = content.findViewById(R.id.weight)
        size = content.findViewById(R.id.size)

        val build = SmartAlertDialog(
            context,
            AlertLevel.Normal,
            animate = false,
            clipContent = false,
            centerTitle = true
        ).apply {
            setTitleText(context.getString(R.string.People))
            setCustomView(content)
            setPositiveButtonRes(R.string.OK) {
                // With no editedUser the form creates a new user; otherwise it writes the edits
                // back into that item.
                if (editedUser == null) saveNewUser() else updateUser()
            }
            setNegativeButtonRes(R.string.Cancel)

            // This is set inside apply, before show, so the guard at the top already sees the
            // dialog.
            dialog = this

            // Delete is offered only when editing an existing user, which is why deleteUser can
            // rely on editedUser being non-null.
            if (editedUser != null) {
                setNeutralButtonRes(R.string.Delete) {
                    deleteUser()
                    true
                }
            }
        }

        build.show()
    }

    private fun validateInput() : Boolean {
        if (TextUtils.isEmpty(lastName.text)) {
            Toast.makeText(context, context.getString(R.string.GiveLastName), Toast.LENGTH_LONG).show()
            return false
        }
        if (TextUtils.isEmpty(firstName.text)) {
            Toast.makeText(context, context.getString(R.string.GiveFirstName), Toast.LENGTH_LONG).show()
            return false
        }
        if (!sexMale.isChecked && !sexFemale.isChecked) {
            Toast.makeText(context, context.getString(R.string.SelectSex), Toast.LENGTH_LONG).show()
            return false
        }

        // For example, "72" becomes "72.0", "abc" fails with a toast, and an empty field becomes
        // "0.0".
        if (!TextUtils.isEmpty(weight.text)) {
            try {
                val value = weight.text.toString().toDouble()
                weight.setText(value.toString())
            } catch (e: NumberFormatException) {
                Toast.makeText(context, context.getString(R.string.IllegaleWeight), Toast.LENGTH_LONG).show()
                return false
            }
        } else {
            weight.setText("0.0")
        }

        if (!TextUtils.isEmpty(size.text)) {
            try {
                // Size must be a whole number: "180" passes, while "180.5" throws here and shows
                // IllegalSize.
                val value = size.text.toString().toInt()
                size.setText(value.toString())
            } catch (e: NumberFormatException) {
                Toast.makeText(context, context.getString(R.string.IllegalSize), Toast.LENGTH_LONG).show()
                return false
            }
        } else {
            size.setText("0")
        }

        return true
    }

    private fun saveNewUser() : Boolean {
        if (!validateInput())
            return false

        val last = lastName.text.toString()
        val first = firstName.text.toString()
        // The tag is 0 when no date has been picked, which is stored as is.
        val birth = birthDate.tag as Long
        // Sex is coded 1 for male and 2 for female, and validation guarantees that one of them is
        // checked.
        val sex = if (sexMale.isChecked) 1 else 2
        val weight = this.weight.text.toString().toDouble()
        val size = this.size.text.toString().toInt()

        val user = UserItem(
            -1L, first, last, birth, sex, weight, size, ""
        )

        getUserDao(context).insert(user)

        return true
    }

    private fun deleteUser() {
        // The delete runs only from the confirm callback, after the user agrees.
        ConfirmDialog(context).showConfirm(R.string.DeleteUserTitle, R.string.DeleteUserHint) {
            getUserDao(context).delete(editedUser!!.id)
        }
    }

    /**
     * The picker starts from the stored date, or from now when the tag is 0. Pinning the time to
     * 12:00:00.000 gives every stored date the same midday time in the device's zone.
     */
    private fun showDatePicker() {
        var dateInMillis = birthDate.tag as Long
        val calendar = Calendar.getInstance().apply {
            if (dateInMillis != 0L) {
                timeInMillis = dateInMillis
            }
            set(Calendar.HOUR_OF_DAY, 12)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Calendar months are zero-based, as DatePickerDialog expects, so the value passes through
        // unchanged.
        val month = calendar.get(Calendar.MONTH)
        val year = calendar.get(Calendar.YEAR)

        // The callback reuses the midday calendar, so only the day changes. The tag gets the raw
        // millis, and the label shows the default-locale date.
        val picker = DatePickerDialog(context, { _, y, m, d ->
            calendar.apply {
                set(Calendar.DAY_OF_MONTH, d)
                set(Calendar.MONTH, m)
                set(Calendar.YEAR, y)
                dateInMillis = calendar.timeInMillis
                birthDate.tag = dateInMillis

                birthDate.text = DateFormat.getDateInstance().format(Date(dateInMillis))
            }
        }, year, month, day)
        // Clear restores the same unset state that clearForm sets up: tag 0 and the Undefined
        // text.
        picker.setButton(DatePickerDialog.BUTTON_NEUTRAL, "Clear", { _, _ ->
            birthDate.tag = 0L
            birthDate.text = context.getString(R.string.Undefined)
        })
        picker.show()
    }

    private fun updateUser() : Boolean {
        // Reached only in edit mode, because the positive button calls updateUser only when
        // editedUser is non-null.
        val user = editedUser ?: throw IllegalArgumentException("No bean")

        if (!validateInput())
            return false

        // The fields are written into the caller's own UserItem object, so the caller sees the
        // changes even before the DAO update.
        editedUser!!.lastName = lastName.text.toString()
        editedUser!!.firstName = firstName.text.toString()
        editedUser!!.birthDay = birthDate.tag as Long
        editedUser!!.sex = when {
            sexMale.isChecked -> 1
            sexFemale.isChecked -> 2
            else -> 0
        }
        editedUser!!.weight = weight.text.toString().toDouble()
        editedUser!!.size = this.size.text.toString().toInt()

        getUserDao(context).update(editedUser!!)

        return true
    }

    fun clearForm() {
        createDialog()
        lastName.text = ""
        firstName.text = ""
        // The radio buttons, weight and size are left as the inflated layout sets them.
        birthDate.text = context.getString(R.string.Undefined)
        birthDate.tag = 0L
    }

    /**
     * editedUser must be set before createDialog, which picks update over insert and adds the
     * Delete button from it.
     */
    fun fillForm(user : UserItem) {
        editedUser = user
        createDialog()
        lastName.text = user.lastName
        firstName.text = user.firstName
        birthDate.text = user.birthDayText
        // The label uses the item's own birthDayText, while the tag takes the raw millis that
        // saveNewUser and updateUser read back.
        birthDate.tag = user.birthDay
        // Any other sex code leaves both buttons unchecked, so validation makes the user choose
        // one before saving.
        when (user.sex) {
            1 -> sexMale.isChecked = true
            2 -> sexFemale.isChecked = true
        }
        weight.setText(user.weight.toString())
        size.setText(user.size.toString())
    }
}
