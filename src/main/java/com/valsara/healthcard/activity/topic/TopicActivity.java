/*
 * Lists the topics of one user, whose id arrives as the UserId extra, and shows that user's
 * details in a header. The adapter and this activity both get the activity-scoped
 * TopicListViewModel from ViewModelProvider, so setting the user id here drives what the adapter
 * lists.
 */
package com.valsara.healthcard.activity.topic;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.valsara.healthcard.R;
import com.valsara.healthcard.activity.BaseDrawerActivity;

import app.resources.ViewIds;
import app.model.bean.UserItem;
import app.cache.store.UserDaoKt;

import java.util.HashMap;

public final class TopicActivity extends BaseDrawerActivity {

	private long userId = -1L;
	private TopicListViewModel viewModel;
	private HashMap<Integer, View> viewCache;

	public View findCachedViewById(int id) {
		if (viewCache == null) {
			viewCache = new HashMap<>();
		}
		View view = viewCache.get(id);
		if (view == null) {
			view = findViewById(id);
			viewCache.put(id, view);
		}
		return view;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_activity);
		setupNavigation();
		setTitle(getString(R.string.Topics));
		userId = getIntent().getLongExtra("UserId", -1L);
		// A missing extra yields the default of -1, so an absent or negative id stops the activity
		// at creation.
		if (userId < 0L) {
			throw new IllegalArgumentException("Illegal user ID");
		}
		RecyclerView topicList = (RecyclerView) findCachedViewById(ViewIds.topicList);
		TextView emptyList = (TextView) findCachedViewById(ViewIds.emptyList);
		topicList.setAdapter(new TopicAdapter(this, emptyList));
		viewModel = new ViewModelProvider(this).get(TopicListViewModel.class);
		viewModel.setUserId(userId);
		FloatingActionButton fab = findViewById(R.id.fab);
		// The new topic is created for the user this screen was opened with.
		fab.setOnClickListener(view ->
			new TopicEditor(TopicActivity.this).openNewTopic(userId)
		);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The user is reloaded on every resume so the header shows the current stored values; if
		// no user with this id is found, the screen closes.
		UserItem bean = UserDaoKt.getUserDao(this).getById(userId);
		if (bean == null)
			finish();
		else {
			((ImageView) findCachedViewById(ViewIds.sex)).setImageResource(bean.getSexIcon());
			((TextView) findCachedViewById(ViewIds.lastName)).setText(bean.getLastName());
			((TextView) findCachedViewById(ViewIds.firstName)).setText(bean.getFirstName());
			((TextView) findCachedViewById(ViewIds.birthDay)).setText(bean.getBirthDayText());
		}
	}
}
