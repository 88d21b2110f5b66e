/*
 * Backs a RecyclerView list with the activity-scoped DataViewModel, taking the item count and each
 * row's record from it. The constructor subscribes to the view model's loaded event. Each true
 * signal toggles the empty-state view and redraws the whole list. Rows are inflated from data_item
 * and filled by EntryViewHolder.bind.
 */
package com.valsara.healthcard.activity.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.valsara.healthcard.R;

import app.common.event.ActionObserver;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EntryAdapter extends RecyclerView.Adapter<EntryViewHolder> {
    private final DataViewModel viewModel;
    private final View emptyView;
    private final ActionObserver<Boolean> observer;

    public EntryAdapter(AppCompatActivity activity, View emptyView) {
        super();
        this.emptyView = emptyView;
        // The callback reads viewModel, which is assigned below but before the observer is
        // registered, so it is set whenever an event arrives.
        observer = new ActionObserver<>(new Function1<Boolean, Unit>() {
            @Override
            public final Unit invoke(Boolean loaded) {
                if (loaded) {
                    // The empty view shows only when there are zero records; INVISIBLE hides it
                    // but keeps its layout space.
                    emptyView.setVisibility(viewModel.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                    notifyDataSetChanged();
                }
                return Unit.INSTANCE;
            }
        });
        // The provider is keyed on the activity, so other users within the same activity get this
        // same view model instance.
        viewModel = new ViewModelProvider(activity).get(DataViewModel.class);
        // The activity is the lifecycle owner, so events stop arriving once it is destroyed.
        viewModel.getLoadedEvent().observe(activity, observer);
    }

    @Override
    public int getItemCount() {
        return viewModel.getCount();
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_item, parent, false);
        return new EntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EntryViewHolder holder, int position) {
        holder.bind(viewModel.getDataAt(position));
    }
}
