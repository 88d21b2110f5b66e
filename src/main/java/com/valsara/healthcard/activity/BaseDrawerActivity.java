/*
 * Base activity for screens with a navigation drawer. It wires the toolbar, drawer toggle,
 * navigation menu, options menu and a remove-ad entry, and runs an XML export/import flow. That
 * flow goes from a drawer item, to a confirmation dialog, to a system document picker via
 * startActivityForResult. onActivityResult then parks the chosen URI or an error text in pending
 * fields, and onResume consumes them. Subclasses must call setupNavigation before onStart, because
 * onStart, onResume and the drawer callbacks dereference drawerLayout and navView.
 */
package com.valsara.healthcard.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valsara.healthcard.R;
import com.valsara.healthcard.activity.dialogs.AboutDialog;
import com.valsara.healthcard.activity.dialogs.RateDialog;
import com.valsara.healthcard.application.AppApplication;
import com.valsara.healthcard.application.AppApplicationKt;
import com.valsara.healthcard.application.ApplicationStatsKt;
import com.norrifen.smartalert.AlertLevel;
import com.norrifen.smartalert.SmartAlertDialog;

import app.ads.AdActivity;
import app.ads2.FreeAdManagerKt;
import ads.gdpr.GDPRHelper;
import app.resources.ViewIds;
import app.marshalling.XmlExporter;
import app.marshalling.XmlImporter;

import kotlin.Unit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public abstract class BaseDrawerActivity extends AdActivity
        implements DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes that route the two picker results in onActivityResult; they must differ from
     * each other and from codes used by the superclass, which receives every other code.
     */
    private static final int REQUEST_EXPORT_DOCUMENT = 1946;
    private static final int REQUEST_IMPORT_DOCUMENT = 1949;

    /**
     * Shared formatter giving the year-month-day prefix of the suggested export file name.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Lazily created on first lookup and kept for the activity's lifetime, so a view replaced
     * after its first lookup is still returned from the cache.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * The first call for an id searches the hierarchy and stores the result; later calls return
     * the stored view without searching. A null result is stored too, but since get then yields
     * null the search is repeated.
     */
    public View findCachedView(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(viewId);
        if (view == null) {
            view = findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }

    /**
     * False until the GDPRHelper callback in setupNavigation runs, so the consent menu item stays
     * hidden before then.
     */
    private boolean gdprAccepted;

    protected DrawerLayout drawerLayout;
    private NavigationView navView;

    /**
     * Pending results handed from onActivityResult to onResume; each is cleared when consumed so
     * it is handled once.
     */
    private Uri pendingExportUri;
    private Uri pendingImportUri;
    private String pendingErrorMessage;

    protected final DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    private void showExportDialog() {
        SmartAlertDialog exportDialog = new SmartAlertDialog(this, AlertLevel.CustomImage, true, true, false);
        exportDialog.setCustomImageRes(R.drawable.upload);
        exportDialog.setTitleRes(R.string.Export);
        exportDialog.setMessage(getString(R.string.SelExportHint));
        // Opens the system create-document picker with a suggested title such as the current date
        // followed by " - HealthCard".
        exportDialog.setPositiveButtonRes(R.string.Continue, it -> {
            Intent createDocumentIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            createDocumentIntent.setType("text/xml");
            createDocumentIntent.putExtra(Intent.EXTRA_TITLE, dateFormat.format(new Date()) + " - HealthCard");
            createDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(createDocumentIntent, REQUEST_EXPORT_DOCUMENT);
            return true;
        });
        exportDialog.show();
    }

    private void showImportDialog() {
        SmartAlertDialog importDialog = new SmartAlertDialog(this, AlertLevel.CustomImage, true, true, false);
        importDialog.setCustomImageRes(R.drawable.download);
        importDialog.setTitleRes(R.string.Import);
        importDialog.setMessage(getString(R.string.SelImportHint));
        importDialog.setPositiveButtonRes(R.string.Continue, it -> {
            Intent openDocumentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            openDocumentIntent.setType("text/xml");
            openDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(openDocumentIntent, REQUEST_IMPORT_DOCUMENT);
            return true;
        });
        importDialog.show();
    }

    /**
     * Returned to the caller so it can be cancelled when the export or import callback fires.
     */
    private SmartAlertDialog showProgressDialog() {
        SmartAlertDialog progressDialog = new SmartAlertDialog(this, AlertLevel.Progress, false, false, true);
        progressDialog.setTitleRes(R.string.WaitPlease);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Expects the content view to contain toolbar, drawer_layout and a nav_view inside the drawer.
     */
    protected final void setupNavigation() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        navView = drawerLayout.findViewById(R.id.nav_view);

        initAdView();

        // The toggle is registered for the whole activity lifetime; syncState aligns the toolbar
        // icon with the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navView.setNavigationItemSelectedListener(this);

        // The helper object is not kept; only the boolean its callback computes is stored, for use
        // by onDrawerStateChanged.
        new GDPRHelper(this, (helper, status, error) -> {
            gdprAccepted = helper.canShowConsentDialog(true);
            return Unit.INSTANCE;
        });
    }

    /**
     * Returns true for the two handled items and defers others to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_rate) {
            RateDialog ratingDialog = new RateDialog(this);
            ratingDialog.openStore();
        } else if (itemId == R.id.action_ads) {
            AppApplicationKt.getAppApplication(this).startPurchase(done -> {
                // Rebuilding the menu lets onPrepareOptionsMenu re-check whether the ads item
                // should still show after the purchase flow ends.
                invalidateOptionsMenu();
                return Unit.INSTANCE;
            });
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    /**
     * Work happens only on STATE_SETTLING, so the remove-ad view and consent item are refreshed
     * once per open or close animation rather than on every slide step.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        if (newState == DrawerLayout.STATE_SETTLING) {
            if (FreeAdManagerKt.getFreeAdManager(AppApplicationKt.getAppApplication(this)).shouldShowAds()) {
                View removeAd = findCachedView(ViewIds.remove_ad);
                removeAd.setVisibility(View.VISIBLE);
                removeAd.setOnClickListener(view -> {
                    getDrawerLayout().closeDrawer(GravityCompat.START);
                    // Starts the purchase with its default callback argument after closing the
                    // drawer.
                    AppApplication.startPurchase$default(AppApplicationKt.getAppApplication(this), null, 1, null);
                });
            } else {
                findCachedView(ViewIds.remove_ad).setVisibility(View.GONE);
            }
            // The consent item shows only when both the stored GDPR result and the ads check are
            // true.
            navView.getMenu().findItem(R.id.nav_gdpr).setVisible(gdprAccepted
                    && FreeAdManagerKt.getFreeAdManager(AppApplicationKt.getAppApplication(this)).shouldShowAds());
        }
    }

    /**
     * Every selection, including an unmatched id, closes the drawer and reports the item as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.nav_rate) {
            RateDialog ratingDialog = new RateDialog(this);
            ratingDialog.openStore();
        } else if (itemId == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.thisAppRocks));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } else if (itemId == R.id.nav_export) {
            showExportDialog();
        } else if (itemId == R.id.nav_import) {
            showImportDialog();
        } else if (itemId == R.id.nav_gdpr) {
            // The shared callback instance shows the consent dialog once the helper reports back.
            new GDPRHelper(this, GdprDialogCallback.INSTANCE);
        } else if (itemId == R.id.nav_about) {
            new AboutDialog(this, getString(R.string.app_version)).show();
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * A cancelled picker leaves resultCode other than RESULT_OK and becomes an error toast on the
     * next resume; an OK result without data stores a null URI, which onResume then ignores.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQUEST_EXPORT_DOCUMENT:
                if (resultCode == RESULT_OK) {
                    pendingExportUri = resultData != null ? resultData.getData() : null;
                } else {
                    pendingErrorMessage = getString(R.string.ExportFail);
                }
                break;
            case REQUEST_IMPORT_DOCUMENT:
                if (resultCode == RESULT_OK) {
                    pendingImportUri = resultData != null ? resultData.getData() : null;
                } else {
                    pendingErrorMessage = getString(R.string.ImportFail);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, resultData);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added here and removed in onStop, so drawer-state handling runs only while the activity
        // is visible, unlike the toggle listener added once in setupNavigation.
        drawerLayout.addDrawerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        drawerLayout.removeDrawerListener(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The null guard still reports the menu as shown.
        if (menu == null) return true;
        MenuItem rateItem = menu.findItem(R.id.action_rate);
        if (rateItem != null) {
            // The rate item shows only while the app is not yet rated, and the ads item only while
            // ads are shown.
            rateItem.setVisible(ApplicationStatsKt.getApplicationStats(this).isNotRated());
        }
        MenuItem adsItem = menu.findItem(R.id.action_ads);
        if (adsItem != null) {
            adsItem.setVisible(FreeAdManagerKt.getFreeAdManager(this).shouldShowAds());
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closing the drawer first means returning from a picker lands on the plain screen.
        drawerLayout.closeDrawer(GravityCompat.START);

        // At most one pending action runs per resume: an error wins and returns early, then
        // export, then import. For example, a cancelled export sets only the error text, so this
        // resume shows the failure toast and nothing else.
        String errorMessage = pendingErrorMessage;
        pendingErrorMessage = null;
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        Uri exportUri = pendingExportUri;
        pendingExportUri = null;
        if (exportUri != null) {
            SmartAlertDialog progressDialog = showProgressDialog();
            // The application context is passed to the exporter; the callback hides the progress
            // dialog and shows the result message it receives.
            XmlExporter.INSTANCE.export(getApplicationContext(), exportUri, message -> {
                progressDialog.cancel();
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return Unit.INSTANCE;
            });
            return;
        }

        Uri importUri = pendingImportUri;
        pendingImportUri = null;
        if (importUri != null) {
            SmartAlertDialog progressDialog = showProgressDialog();
            XmlImporter.INSTANCE.importXml(getApplicationContext(), importUri, message -> {
                progressDialog.cancel();
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return Unit.INSTANCE;
            });
        }
    }
}
