/*
 * Shows the list of users inside the drawer activity and swaps in an empty placeholder when there
 * are none. The activity and its UserAdapter each ask ViewModelProvider for UserListViewModel with
 * the same activity as owner, so they share one instance and one state stream. One emission
 * redraws the rows and updates visibility. The floating button opens a blank UserEditor. Back
 * first closes an open drawer, then may hand leaving over to the rating dialog.
 */
package com.valsara.healthcard.activity.user;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valsara.healthcard.activity.BaseDrawerActivity;
import com.valsara.healthcard.activity.dialogs.RateDialog;
import com.valsara.healthcard.application.ApplicationStatsKt;

import app.resources.ViewIds;
import app.common.event.ActionObserver;

import kotlin.Unit;

import java.util.HashMap;

public final class UserActivity extends BaseDrawerActivity {
    private UserListViewModel viewModel;
    private HashMap<Integer, View> viewCache;

    // Shows the empty placeholder instead of the list when there are no users.
    private final ActionObserver<Boolean> observer = new ActionObserver<>(changed -> {
        // A false state changes nothing, so the last visibility stays in place.
        if (changed) {
            if (viewModel.getCount() == 0) {
                findCachedViewById(ViewIds.userList).setVisibility(View.INVISIBLE);
                findCachedViewById(ViewIds.emptyList).setVisibility(View.VISIBLE);
            } else {
                findCachedViewById(ViewIds.userList).setVisibility(View.VISIBLE);
                findCachedViewById(ViewIds.emptyList).setVisibility(View.INVISIBLE);
            }
        }
        return Unit.INSTANCE;
    });

    /**
     * Lazy id-to-view cache. A lookup that returns null is stored but not trusted, so the next
     * call for that id searches again.
     */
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
        setContentView(com.valsara.healthcard.R.layout.user_activity);
        setupNavigation();
        setTitle(getString(com.valsara.healthcard.R.string.Peoples));
        RecyclerView userList = (RecyclerView) findCachedViewById(ViewIds.userList);
        userList.setHasFixedSize(true);
        // The adapter gets the view model and subscribes to it itself, so it can be built before
        // the viewModel field is set on the next line.
        userList.setAdapter(new UserAdapter(this));
        // Because the owner is this activity, this returns the same instance the adapter obtained,
        // and it lives across configuration changes.
        viewModel = new ViewModelProvider(this).get(UserListViewModel.class);
        viewModel.getState().observe(this, observer);
        FloatingActionButton fab = findViewById(com.valsara.healthcard.R.id.fab);
        fab.setOnClickListener(view -> new UserEditor(this).clearForm());
    }

    @Override
    public void onBackPressed() {
        if (getDrawerLayout().isDrawerOpen(Gravity.START)) {
            getDrawerLayout().closeDrawer(Gravity.START);
        } else if (ApplicationStatsKt.getApplicationStats(this).shouldAskForRating()) {
            // The normal back action is passed to the dialog as a callback instead of running now,
            // so the activity stays until the dialog invokes it.
            new RateDialog(this).showRateDialog(() -> {
                super.onBackPressed();
                return Unit.INSTANCE;
            });
        } else {
            super.onBackPressed();
        }
    }
}
