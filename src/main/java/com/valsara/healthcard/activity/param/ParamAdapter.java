package com.valsara.healthcard.activity.param;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.valsara.healthcard.R;

import app.cache.store.ParamStore;
import app.cache.store.ParamStoreKt;
import app.model.bean.ParamItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The parameters of one topic, sorted by name. The list reloads whenever the param store reports a
 * save, update or delete, but only while its RecyclerView is on screen; it also reloads when the
 * view comes back, since changes may have been missed meanwhile.
 */
public final class ParamAdapter extends RecyclerView.Adapter<ParamViewHolder> {
    private final View emptyView;
    private final ParamStore store;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reloadTask = this::reload;
    /**
     * The store emits from whichever thread wrote, so the reload is always moved to the main
     * thread. Pending reloads are merged, as an import emits once per parameter.
     */
    private final Observer<Long> changeObserver = id -> scheduleReload();
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            startListening();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            stopListening();
        }
    };
    private boolean listening;
    private long topicId = -1L;
    /**
     * Rows are kept as loaded, so a bind never meets an item deleted since the last reload.
     */
    private List<ParamItem> params = Collections.emptyList();

    public ParamAdapter(View emptyView) {
        this.emptyView = emptyView;
        store = ParamStoreKt.paramStore(emptyView.getContext());
    }

    /**
     * Shows the parameters of the given topic. The holder calls this on every bind, so the list
     * is read again each time.
     */
    public final void setTopicId(long topicId) {
        this.topicId = topicId;
        mainHandler.removeCallbacks(reloadTask);
        reload();
    }

    private void scheduleReload() {
        mainHandler.removeCallbacks(reloadTask);
        mainHandler.post(reloadTask);
    }

    private void reload() {
        List<ParamItem> loaded = new ArrayList<>();
        // No topic yet means an empty list; the store rejects negative topic ids.
        if (topicId >= 0) {
            for (Long id : store.getIdsByTopic(topicId)) {
                ParamItem item = store.getById(id);
                if (item != null) {
                    loaded.add(item);
                }
            }
        }
        params = loaded;
        // GONE rather than INVISIBLE: the list sits inside a topic row, which should not keep an
        // empty gap below its parameters.
        emptyView.setVisibility(params.isEmpty() ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
    }

    private void startListening() {
        if (listening) {
            return;
        }
        listening = true;
        store.getSavedIds().observeForever(changeObserver);
        store.getUpdatedIds().observeForever(changeObserver);
        store.getDeletedIds().observeForever(changeObserver);
        scheduleReload();
    }

    private void stopListening() {
        if (!listening) {
            return;
        }
        listening = false;
        // The store lives as long as the process, so an observer left behind would keep the whole
        // screen alive.
        store.getSavedIds().removeObserver(changeObserver);
        store.getUpdatedIds().removeObserver(changeObserver);
        store.getDeletedIds().removeObserver(changeObserver);
        mainHandler.removeCallbacks(reloadTask);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnAttachStateChangeListener(attachListener);
        if (recyclerView.isAttachedToWindow()) {
            startListening();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeOnAttachStateChangeListener(attachListener);
        stopListening();
    }

    @Override
    public ParamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.param_item, parent, false);
        return new ParamViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return params.size();
    }

    @Override
    public void onBindViewHolder(ParamViewHolder holder, int position) {
        holder.bind(params.get(position));
    }
}
