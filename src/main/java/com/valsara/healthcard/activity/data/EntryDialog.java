/*
 * Builds and shows a dialog for entering or editing one numeric reading with its date and time,
 * and saves the result through DataStore. showEntry starts a new reading for a source id.
 * editEntry preloads an existing DataRecord, and that record also makes a Delete button appear.
 * Both methods call buildDialog first and then fill the fields. The date and time pickers read and
 * rewrite the shared timestamp field. OK validates the input, then inserts when no record is held
 * or updates it otherwise.
 */
package com.valsara.healthcard.activity.data;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valsara.healthcard.R;
import com.norrifen.smartalert.AlertLevel;
import com.norrifen.smartalert.SmartAlertDialog;

import app.cache.store.DataStore;
import app.cache.store.DataStoreKt;
import app.model.bean.DataRecord;

import kotlin.jvm.functions.Function1;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public final class EntryDialog {
    private final AppCompatActivity context;
    /**
     * Stays -1 until showEntry or editEntry sets it; it becomes the owner id of an inserted
     * record.
     */
    private long sourceId;
    private TextView value;
    private TextView dateText;
    private TextView timeText;
    /**
     * Epoch milliseconds, combined from the two pickers; validateInput accepts it only when
     * greater than zero.
     */
    private long timestamp;
    private SmartAlertDialog dialog;
    /**
     * Null for a new reading; when it is set, OK updates this record and a Delete button is added.
     */
    private DataRecord bean;

    public EntryDialog(AppCompatActivity context) {
        this.context = context;
        this.sourceId = -1L;
        this.timestamp = System.currentTimeMillis();
    }

    @SuppressLint({"InflateParams"})
    private final void buildDialog() {
        // The guard means each EntryDialog instance can build and show its dialog only once; a
        // second call throws.
        if (!(dialog == null)) {
            throw new IllegalArgumentException("Dialog exists");
        }

        // No parent is given because the view is handed to the dialog as its custom view, which is
        // why the lint warning is suppressed.
        View view = LayoutInflater.from(context).inflate(R.layout.data_dialog, null, false);

        value = view.findViewById(R.id.value);

        dateText = view.findViewById(R.id.date);
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showDatePicker();
            }
        });
        timeText = view.findViewById(R.id.time);
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showTimePicker();
            }
        });

        SmartAlertDialog dialog = new SmartAlertDialog(context, AlertLevel.Normal, false, false, true);
        dialog.setTitleRes(R.string.Data);
        dialog.setCustomView(view);
        // The Boolean passed back is the result of insert or update, and both return false when
        // validation fails.
        dialog.setPositiveButtonRes(R.string.OK, new Function1<SmartAlertDialog, Boolean>() {
            @Override
            public final Boolean invoke(SmartAlertDialog it) {
                return bean == null ? insertEntry() : updateEntry();
            }
        });
        dialog.setNegativeButtonRes(R.string.Cancel, null);
        this.dialog = dialog;
        // Delete is offered only when editing an existing record.
        if (bean != null) {
            dialog.setNeutralButtonRes(R.string.Delete, new Function1<SmartAlertDialog, Boolean>() {
                @Override
                public final Boolean invoke(SmartAlertDialog dlg) {
                    DataStore store = DataStoreKt.dataStore(context);
                    DataRecord bean = EntryDialog.this.bean;
                    // Throws NullPointerException if the record field has been cleared before
                    // Delete is pressed.
                    Objects.requireNonNull(bean);
                    store.deleteById(bean.getId());
                    return true;
                }
            });
        }

        dialog.show();
    }

    /**
     * Returns true only when the text is non-empty, parses as a double, and the timestamp is
     * positive. Otherwise it shows exactly one toast and returns false. For example, "12,5" fails
     * to parse and shows IllegalValue.
     */
    private final boolean validateInput() {
        if (TextUtils.isEmpty(value.getText()))
            Toast.makeText(context, context.getString(R.string.GiveValue), Toast.LENGTH_LONG).show();
        else {
            try {
                double v = Double.parseDouble(value.getText().toString());
                // Rewrites the field in canonical form, so "007" becomes "7.0", and the later
                // parse in insert or update reads that text.
                value.setText(String.valueOf(v));
                if (timestamp > 0L)
                    return true;
                Toast.makeText(context, context.getString(R.string.GiveDateTime), Toast.LENGTH_LONG).show();
            } catch (NumberFormatException e) {
                Toast.makeText(context, context.getString(R.string.IllegalValue), Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    private final boolean insertEntry() {
        if (!validateInput())
            return false;
        // -1 is used as the id for a record that has not been stored yet.
        DataRecord bean = new DataRecord(-1L, sourceId, Double.parseDouble(value.getText().toString()), timestamp);
        DataStore store = DataStoreKt.dataStore(context);
        store.save(bean);
        return true;
    }

    /**
     * Replaces only the date part of timestamp, keeping hour and minute and dropping seconds. For
     * example, 14:37:52.120 on the old day becomes 14:37:00.000 on the picked day.
     */
    private final void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // Hour and minute are captured before the listener changes cal, so the listener can
        // restore them.
        int hour = cal.get(Calendar.HOUR_OF_DAY), minute = cal.get(Calendar.MINUTE);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        // The listener mutates the same captured Calendar; months are zero-based in both Calendar
        // and the picker.
        DatePickerDialog dlg = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public final void onDateSet(DatePicker datePicker, int year, int month, int day) {
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DATE, day);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                timestamp = cal.getTimeInMillis();
                dateText.setText(DateFormat.getDateInstance().format(new Date(timestamp)));
            }
        }, year, month, day);
        dlg.show();
    }

    /**
     * Mirror of the date picker: it keeps the date and replaces hour and minute, and the last
     * argument makes the picker 24-hour.
     */
    private final void showTimePicker() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        int hour = cal.get(Calendar.HOUR_OF_DAY), minute = cal.get(Calendar.MINUTE);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        TimePickerDialog dlg = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public final void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Re-sets the captured date fields so that only hour and minute change.
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DATE, day);
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                timestamp = cal.getTimeInMillis();
                timeText.setText(DateFormat.getTimeInstance().format(new Date(timestamp)));
            }
        }, hour, minute, true);
        dlg.show();
    }

    /**
     * Changes the held record in place before passing it to store.update.
     */
    private final boolean updateEntry() {
        if (!validateInput())
            return false;
        DataRecord bean = this.bean;
        if (bean == null)
            throw new IllegalArgumentException("No bean");
        bean.setValue(Double.parseDouble(value.getText().toString()));
        bean.setDate(timestamp);
        DataStore store = DataStoreKt.dataStore(context);
        store.update(bean);
        return true;
    }

    /**
     * Rejects negative ids. Once the dialog is shown, it clears the value and resets timestamp and
     * both labels to the current moment.
     */
    public final void showEntry(long sourceId) {
        if (!(sourceId >= 0L)) {
            throw new IllegalArgumentException("Illegal param ID");
        }

        this.sourceId = sourceId;
        buildDialog();
        value.setText("");
        timestamp = System.currentTimeMillis();
        dateText.setText(DateFormat.getDateInstance().format(new Date(timestamp)));
        timeText.setText(DateFormat.getTimeInstance().format(new Date(timestamp)));
    }

    /**
     * bean must be non-null, since its source id is read at once. Timestamp and labels come from
     * the record, so an untouched edit keeps its stored time.
     */
    public final void editEntry(DataRecord bean) {
        this.bean = bean;
        sourceId = bean.getSourceId();
        buildDialog();
        timestamp = bean.getDate();
        value.setText(String.valueOf(bean.getValue()));
        dateText.setText(bean.getDateText());
        timeText.setText(bean.getTimeText());
    }
}
