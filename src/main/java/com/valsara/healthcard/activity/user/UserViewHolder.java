/*
 * Holds the views of one user row and the UserItem last bound to it. The click listeners are set
 * once in the constructor and read userBean when they fire, so they always act on the current
 * binding. A tap opens TopicActivity with the user's id under the extra "UserId". A long press
 * finds the hosting AppCompatActivity and opens a UserEditor filled with that user.
 */
package com.valsara.healthcard.activity.user;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.model.bean.UserItem;

import com.valsara.healthcard.R;
import com.valsara.healthcard.activity.topic.TopicActivity;

public final class UserViewHolder extends RecyclerView.ViewHolder {
    private UserItem userBean;
    private final ImageView sexIcon;
    private final TextView lastNameText;
    private final TextView firstNameText;
    private final TextView birthDayText;

    public UserViewHolder(View itemView) {
        super(itemView);
        sexIcon = itemView.findViewById(R.id.userSex);
        lastNameText = itemView.findViewById(R.id.lastName);
        firstNameText = itemView.findViewById(R.id.firstName);
        birthDayText = itemView.findViewById(R.id.birthDay);
        itemView.setOnClickListener(view -> {
            Intent intent = new Intent(itemView.getContext(), TopicActivity.class);
            // The receiving activity must read the extra under this exact key.
            intent.putExtra("UserId", userBean.getId());
            itemView.getContext().startActivity(intent);
        });
        itemView.setOnLongClickListener(view -> {
            // Walk the context chain to find the hosting activity.
            Context context = itemView.getContext();
            AppCompatActivity activity = null;
            // The row's context may be a wrapper around the activity, so base contexts are
            // unwrapped until an AppCompatActivity turns up or the chain stops being a
            // ContextWrapper.
            while (context instanceof ContextWrapper) {
                if (context instanceof AppCompatActivity) {
                    activity = (AppCompatActivity) context;
                    break;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (activity == null) {
                throw new NullPointerException();
            }
            new UserEditor(activity).fillForm(userBean);
            // Returning true consumes the long press, so the tap listener does not also fire.
            return true;
        });
    }

    public final void bind(UserItem bean) {
        userBean = bean;
        sexIcon.setImageResource(bean.getSexIcon());
        firstNameText.setText(bean.getFirstName());
        lastNameText.setText(bean.getLastName());
        birthDayText.setText(bean.getBirthDayText());
    }
}
