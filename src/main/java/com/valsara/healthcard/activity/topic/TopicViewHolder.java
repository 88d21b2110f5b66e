/*
 * One topic row: it shows the topic's name and date, hosts a nested parameter list, and routes
 * taps to other screens. A tap opens the topic's graph screen, a long press opens the topic
 * editor, and the row's add button opens the parameter dialog. The current topic lives in
 * topicBean, which bind sets; all three handlers read it at click time, so a recycled holder acts
 * on the topic it was last bound to.
 */
package com.valsara.healthcard.activity.topic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.model.bean.TopicItem;

import com.valsara.healthcard.R;
import com.valsara.healthcard.activity.graph.TopicGraphActivity;
import com.valsara.healthcard.activity.param.ParamAdapter;
import com.valsara.healthcard.activity.param.ParamDialog;

import java.util.Objects;

@SuppressLint("SetTextI18n")
public final class TopicViewHolder extends RecyclerView.ViewHolder {
	private          TopicItem topicBean;
	private final    TextView titleView;
	private final    TextView dateView;
	private final    View emptyParamView;
	private final    ParamAdapter paramAdapter;

	public TopicViewHolder(View itemView) {
		super(itemView);
		titleView = itemView.findViewById(R.id.title);
		dateView = itemView.findViewById(R.id.date);
		emptyParamView = itemView.findViewById(R.id.emptyParam);
		paramAdapter = new ParamAdapter(
			emptyParamView
		);

		itemView.findViewById(R.id.fabParam).setOnClickListener(view -> {
			Context context = itemView.getContext();
			AppCompatActivity activity = null;
			// The item's context may wrap the activity, so base contexts are unwrapped until an
			// AppCompatActivity turns up; if none does, requireNonNull throws.
			while (context instanceof ContextWrapper) {
				if (context instanceof AppCompatActivity) {
					activity = (AppCompatActivity) context;
					break;
				}
				context = ((ContextWrapper) context).getBaseContext();
			}
			new ParamDialog(Objects.requireNonNull(activity)).showForTopic(topicBean.getId());
		});
		itemView.setOnClickListener(view -> {
			Intent intent = new Intent(itemView.getContext(), TopicGraphActivity.class);
			intent.putExtra("TopicId", topicBean.getId());
			itemView.getContext().startActivity(intent);
		});

		itemView.setOnLongClickListener(view -> {
			Context context = itemView.getContext();
			AppCompatActivity activity = null;
			while (context instanceof ContextWrapper) {
				if (context instanceof AppCompatActivity) {
					activity = (AppCompatActivity) context;
					break;
				}
				context = ((ContextWrapper) context).getBaseContext();
			}
			new TopicEditor(Objects.requireNonNull(activity)).editTopic(topicBean);
			// consume the event
			return true;
		});

		RecyclerView paramList = itemView.findViewById(R.id.paramList);
		paramList.setHasFixedSize(true);
		paramList.setAdapter(paramAdapter);
	}

	public final void bind(TopicItem bean) {
		topicBean = bean;

		titleView.setText(bean.getName());
		dateView.setText(bean.getDateText());

		// The nested list is re-pointed at the new topic's parameters each time the row is
		// rebound.
		paramAdapter.setTopicId(topicBean.getId());
	}
}
