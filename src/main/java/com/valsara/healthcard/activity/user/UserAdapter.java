/*
 * Feeds the user RecyclerView straight from the activity-scoped UserListViewModel. The row count
 * and each bound item are read from the view model on demand, and the adapter keeps no copy. A
 * state observer tied to the activity's lifecycle triggers a full redraw on every true emission.
 */
package com.valsara.healthcard.activity.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.common.event.ActionObserver;

import kotlin.Unit;

public final class UserAdapter extends RecyclerView.Adapter<UserViewHolder> {
    private final ActionObserver<Boolean> refreshObserver;
    private final UserListViewModel viewModel;

    public UserAdapter(AppCompatActivity activity) {
        refreshObserver = new ActionObserver<>(changed -> {
            if (changed) {
                // The state carries no positions, so every row is rebound.
                notifyDataSetChanged();
            }
            return Unit.INSTANCE;
        });
        viewModel = new ViewModelProvider(activity).get(UserListViewModel.class);
        viewModel.getState().observe(activity, refreshObserver);
    }

    @Override
    public int getItemCount() {
        return viewModel.getCount();
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // The position is passed as is, so the view model must hold at least getCount() users at
        // bind time.
        holder.bind(viewModel.getUser(position));
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(com.valsara.healthcard.R.layout.user_item, parent, false);
        return new UserViewHolder(view);
    }
}
