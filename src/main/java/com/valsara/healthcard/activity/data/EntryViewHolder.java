/*
 * One row of the data list, showing a record's value, date and time. bind stores the record it
 * displays. A long press opens an EntryDialog in edit mode for whichever record was bound last.
 */
package com.valsara.healthcard.activity.data;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valsara.healthcard.R;

import app.model.bean.DataRecord;

import java.util.Objects;

public final class EntryViewHolder extends RecyclerView.ViewHolder {
    private final TextView value;
    private final TextView date;
    private final TextView time;
    /**
     * Read at long-press time, so a recycled row edits the record it currently shows.
     */
    private DataRecord bean;

    public EntryViewHolder(View itemView) {
        super(itemView);
        value = itemView.findViewById(R.id.value);
        date = itemView.findViewById(R.id.date);
        time = itemView.findViewById(R.id.time);
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Unwrap the context chain until the hosting activity is found
                Context ctx = itemView.getContext();
                AppCompatActivity activity = null;
                // Walks base contexts until it reaches an AppCompatActivity or a context that is
                // not a wrapper. If no activity is found, the requireNonNull check below throws.
                while (true) {
                    if (ctx instanceof ContextWrapper) {
                        if (ctx instanceof AppCompatActivity) {
                            activity = (AppCompatActivity) ctx;
                            break;
                        }
                        ctx = ((ContextWrapper) ctx).getBaseContext();
                    } else {
                        break;
                    }
                }
                Objects.requireNonNull(activity);
                // A new EntryDialog is made for each press because one instance can build its
                // dialog only once. Returning true consumes the long press.
                new EntryDialog(activity).editEntry(bean);
                return true;
            }
        });
    }

    /**
     * Replaces the held record and refreshes all three labels from it.
     */
    public final void bind(DataRecord bean) {
        this.bean = bean;
        value.setText(String.valueOf(bean.getValue()));
        date.setText(bean.getDateText());
        time.setText(bean.getTimeText());
    }
}
