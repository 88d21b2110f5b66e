/*
 * A row for one parameter. bind shows its enabled flag, icon, name and a pluralized count of
 * stored values. A tap opens DataActivity for the parameter, a long press opens ParamDialog, and
 * the checkbox is handled by CheckClickListener. Every handler reads paramBean when the event
 * fires, so it follows the latest bind. The context chain is unwrapped to find the hosting
 * activity for the dialog.
 */
package com.valsara.healthcard.activity.param;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valsara.healthcard.R;
import com.valsara.healthcard.activity.data.DataActivity;

import app.cache.store.DataStore;
import app.cache.store.DataStoreKt;
import app.model.bean.ParamItem;

import java.util.Objects;

public final class ParamViewHolder extends RecyclerView.ViewHolder {
    /**
     * Fetched once per holder and reused on every bind for the value count.
     */
    private final DataStore repository;
    private final ImageView icon;
    private final TextView name;
    private final TextView count;
    private final CheckBox chkDraw;
    private ParamItem paramBean;

    public ParamViewHolder(View itemView) {
        super(itemView);
        Context context = itemView.getContext();
        repository = DataStoreKt.dataStore(context);
        icon = itemView.findViewById(R.id.icon);
        chkDraw = itemView.findViewById(R.id.chkDraw);
        // The listener receives this holder and reads the current item through getParamBean.
        chkDraw.setOnClickListener(new CheckClickListener(chkDraw, this, itemView));
        name = itemView.findViewById(R.id.title);
        count = itemView.findViewById(R.id.count);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent i = new Intent(itemView.getContext(), DataActivity.class);
                // DataActivity receives the parameter id under the extra key "ParamId".
                i.putExtra("ParamId", paramBean.getId());
                itemView.getContext().startActivity(i);
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {
                // Unwrap the context chain until the hosting activity is found
                Context ctx = itemView.getContext();
                AppCompatActivity activity = null;
                // Same unwrapping as in the data rows: it stops at the first AppCompatActivity or
                // at a context that is not a wrapper.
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
                ParamDialog dialog = new ParamDialog(activity);
                dialog.showBean(paramBean);
                return true;
            }
        });
    }

    /**
     * Package-private so that CheckClickListener can reach the bound item.
     */
    final ParamItem getParamBean() {
        return paramBean;
    }

    public final void bind(ParamItem bean) {
        paramBean = bean;
        chkDraw.setChecked(bean.isEnabled());
        icon.setImageResource(bean.getMeasureIcon());
        name.setText(bean.getName());
        // Queried on every bind, so the count includes values saved since the row was last shown.
        int valueCount = repository.countByParam(paramBean.getId());
        // The first valueCount picks the plural form and the second fills its number, so a count
        // of 1 selects the singular text.
        count.setText(itemView.getContext().getResources().getQuantityString(R.plurals.valuesCount, valueCount, valueCount));
    }
}
