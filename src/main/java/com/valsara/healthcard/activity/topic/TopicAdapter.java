/*
 * Feeds the topic list from the activity's TopicListViewModel. Counts and items are read straight
 * from the view model, and a refresh-state observer redraws the whole list and toggles the
 * empty-list view.
 */
package com.valsara.healthcard.activity.topic;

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

public final class TopicAdapter extends RecyclerView.Adapter<TopicViewHolder> {

	private final TopicListViewModel viewModel;
	private final View emptyView;

	public TopicAdapter(AppCompatActivity activity, View emptyView) {
		this.emptyView = emptyView;
		ActionObserver<Boolean> visibilityObserver = new ActionObserver<>(new Function1<Boolean, Unit>() {
			@Override
			public Unit invoke(Boolean it) {
				// Only a true refresh state triggers work; the empty view is shown when there are
				// no topics, and otherwise made invisible while keeping its space.
				if (it) {
					TopicAdapter.this.emptyView.setVisibility(viewModel.getTopicCount() > 0 ? View.INVISIBLE : View.VISIBLE);
					notifyDataSetChanged();
				}
				return Unit.INSTANCE;
			}
		});
		// The same provider and activity are used in TopicActivity, so both get one shared view
		// model instance.
		viewModel = new ViewModelProvider(activity).get(TopicListViewModel.class);
		viewModel.getRefreshState().observe(activity, visibilityObserver);
	}

	@Override
	public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view =
			LayoutInflater.from(parent.getContext()).inflate(R.layout.topic_item, parent, false);
		return new TopicViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return viewModel.getTopicCount();
	}

	@Override
	public void onBindViewHolder(TopicViewHolder holder, int position) {
		holder.bind(viewModel.getTopic(position));
	}


}
