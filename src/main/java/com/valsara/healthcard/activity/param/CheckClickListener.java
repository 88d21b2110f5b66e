/*
 * Handles clicks on a parameter row's checkbox: it copies the checked state into the holder's
 * current ParamItem and saves it through the parameter store.
 */
package com.valsara.healthcard.activity.param;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import app.cache.store.ParamStoreKt;

final class CheckClickListener implements View.OnClickListener {
    final CheckBox checkBox;
    final ParamViewHolder viewHolder;
    final View itemView;

    CheckClickListener(CheckBox checkBox, ParamViewHolder viewHolder, View itemView) {
        this.checkBox = checkBox;
        this.viewHolder = viewHolder;
        this.itemView = itemView;
    }

    @Override
    public final void onClick(View v) {
        // The item is fetched at click time, and the checkbox has already toggled, so isChecked
        // gives the new state.
        viewHolder.getParamBean().setEnabled(checkBox.isChecked());
        Context context = itemView.getContext();
        ParamStoreKt.paramStore(context).update(viewHolder.getParamBean());
    }
}
