/*
 * Abstract base for graph screens: it builds the options menu from a TopicGraphViewModel, turns
 * menu choices into view-model and stored changes, and exports the drawn graph as a shared JPEG.
 * Subclasses must call setViewModel before the menu is created, because onCreateOptionsMenu uses
 * the view model even when no series menu is shown. They call setSeriesMenu first if they want one
 * checkable item per data set. After each handled series or average toggle it calls the subclass's
 * refreshGraph.
 */
package com.valsara.healthcard.activity.graph;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valsara.healthcard.R;
import com.norrifen.graphics.XYGraphView;

import app.browser.BrowserUtils;
import app.resources.ViewIds;
import app.model.bean.ParamItem;
import app.cache.store.ParamStoreKt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@SuppressLint("Registered")
public abstract class BaseGraphActivity extends AppCompatActivity {

	protected abstract void refreshGraph();
	protected        TopicGraphViewModel viewModel;
	/**
	 * When true, the menu gets one checkable item per data set, and the average item is toggled
	 * here; it is read both when the menu is built and on each selection.
	 */
	private          boolean seriesMenu = false;
	private          HashMap<Integer, View> viewCache;

	/**
	 * Renders the graph view into an ARGB bitmap and saves it as a JPEG named after the activity
	 * title in the app's external pictures folder. It then asks the media scanner to index the
	 * file and, once scanned, offers the resulting URI through a send chooser.
	 */
	private void shareGraph() {
		XYGraphView graphView = (XYGraphView) findCachedViewById(ViewIds.graphView);
		int width = graphView.getWidth();
		int height = graphView.getHeight();

		// A view that has not been laid out yet has zero size and cannot back a bitmap, so nothing
		// is shared.
		if (width < 1 || height < 1) {
			return;
		}

		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.CannotExportGraph), Toast.LENGTH_LONG).show();
			return;
		}
		Canvas canvas = new Canvas(bitmap);
		graphView.draw(canvas);

		try {
			File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// With no storage available, throwing routes this case to the same error toast as a
			// failed write.
			if (externalFilesDir == null) {
				throw new Exception();
			}
			File file = new File(externalFilesDir, getTitle() + ".jpg");
			// try-with-resources closes the file before the scan starts, so the scanner sees the
			// complete image.
			try (BufferedOutputStream it = new BufferedOutputStream(new FileOutputStream(file))) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it);
				it.flush();
			}
			MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, (path, uri) -> {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_SUBJECT, getTitle());
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(intent, null));
			});
		} catch (Exception e) {
			String message = e.getMessage();
			// A null message gives just "."; otherwise the message is appended on its own line,
			// and either result is formatted into the ErrorSnapshot string.
			String msg = message == null ? "." : "\nError: " + message;
			Toast.makeText(this, String.format(getString(R.string.ErrorSnapshot), msg), Toast.LENGTH_LONG).show();
		}

	}

	public View findCachedViewById(int id) {
		if (viewCache == null) {
			viewCache = new HashMap<>();
		}
		// A miss is looked up with findViewById and stored; a null result is stored too, but it
		// still causes a fresh lookup the next time.
		View view = viewCache.get(id);
		if (view == null) {
			view = findViewById(id);
			viewCache.put(id, view);
		}
		return view;
	}

	protected final TopicGraphViewModel getViewModel() {
		return viewModel;
	}

	protected final void setSeriesMenu(boolean seriesMenu) {
		this.seriesMenu = seriesMenu;
	}

	protected final void setViewModel(TopicGraphViewModel viewModel) {
		this.viewModel = viewModel;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.graph_menu, menu);
		// series menu
		if (seriesMenu) {
			int count = viewModel.getDataSetCount();
			for (int param = 0; param < count; param++) {
				ParamItem parameter = viewModel.getParameter(param);
				// Item ids are the data set index plus one, so with three data sets the items get
				// ids 1, 2 and 3.
				MenuItem item = menu.add(0, param + 1, 0, parameter.getName());
				item.setCheckable(true);
				item.setChecked(parameter.isEnabled());
			}
		}
		// average menu
		boolean showAverage = BrowserUtils.getPreferences(this).getBoolean("Average3", false);
		menu.findItem(R.id.action_average).setChecked(showAverage);
		viewModel.setShowAverage(showAverage);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection.
		int itemId = item.getItemId();
		if (itemId == R.id.action_share) {
			shareGraph();
		} else if (itemId == android.R.id.home) {
			onBackPressed();
		} else {
			if (!seriesMenu || itemId != R.id.action_average) {
				// When the series menu is off, every remaining item goes to the superclass.
				if (!seriesMenu) {
					return super.onOptionsItemSelected(item);
				}
				int setIndex = itemId;
				// Maps the id back to a data set: with three sets, ids 1 to 3 are accepted and id
				// 2 toggles parameter index 1; any other id goes to the superclass.
				if (1 > setIndex || viewModel.getDataSetCount() < setIndex) {
					return super.onOptionsItemSelected(item);
				}
				ParamItem parameter = viewModel.getParameter(setIndex - 1);
				// If the check mark and the stored enabled state disagree, the event is consumed
				// with no change and no redraw.
				if (item.isChecked() != parameter.isEnabled()) {
					return true;
				}
				item.setChecked(!item.isChecked());
				parameter.setEnabled(item.isChecked());
				ParamStoreKt.paramStore(this).update(parameter);
			}
			else {
				item.setChecked(!item.isChecked());
				viewModel.setShowAverage(item.isChecked());
				BrowserUtils.getPreferences(this).edit().putBoolean("Average3", item.isChecked()).apply();
			}
			refreshGraph();
		}
		return true;
	}
}
