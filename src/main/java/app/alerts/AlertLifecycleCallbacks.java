/*
 * Queues alert dialogs and shows them one at a time on the most recently resumed
 * AppCompatActivity. Registered as lifecycle callbacks, it records that activity in
 * onActivityResumed and forgets it in onActivityDestroyed. enqueueAlert and each resume call
 * showNextAlert, which shows the head of the queue only when an activity is known and no dialog is
 * up. Each dialog's dismiss listener then triggers the next, so alerts queued while no activity is
 * known wait until one resumes. The constructor also flags test builds from the version name.
 */
package app.alerts;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.AlertMessages;

import com.norrifen.smartalert.AlertLevel;
import com.norrifen.smartalert.SmartAlertDialog;

import kotlin.text.StringsKt;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AlertLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Kept in arrival order: showNextAlert always removes index 0, so alerts appear first in,
     * first out.
     */
    private final ArrayList<PendingAlert> pendingAlerts = new ArrayList<>(2);
    private AppCompatActivity currentActivity;
    /**
     * True from dialog.show() until that dialog's dismiss listener runs, which keeps at most one
     * alert on screen.
     */
    private boolean showing;
    private boolean testBuild;

    public AlertLifecycleCallbacks(Application application) {
        Context appContext = application.getApplicationContext();
        // Any exception during the package lookup or the check leaves testBuild at its default of
        // false.
        try {
            String versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            // Version names carrying the "-T" marker identify test builds
            this.testBuild = StringsKt.contains(versionName, "-T", false);
        } catch (Exception ignored) {
        }
    }

    private void showNextAlert() {
        if (showing) {
            return;
        }

        AppCompatActivity activity = this.currentActivity;
        if (activity == null || pendingAlerts.isEmpty()) {
            return;
        }

        showing = true;
        PendingAlert alert = pendingAlerts.remove(0);

        SmartAlertDialog dialog = new SmartAlertDialog(activity, alert.getType(), true, true, false);
        dialog.setTitleRes(alert.getTitleRes());
        dialog.setMessageRes(alert.getMessageRes());
        dialog.setPositiveButtonRes(AlertMessages.POSITIVE_BUTTON, null);
        dialog.setDismissListener(new Function1<SmartAlertDialog, Unit>() {
            @Override
            public Unit invoke(SmartAlertDialog smartAlertDialog) {
                // The flag must be cleared before the recursive call, or showNextAlert would
                // return at once and the queue would stall.
                showing = false;
                showNextAlert();
                return Unit.INSTANCE;
            }
        });

        dialog.show();
    }

    public final void enqueueAlert(int titleRes, int messageRes, AlertLevel dialogType) {
        pendingAlerts.add(new PendingAlert(titleRes, messageRes, dialogType));
        showNextAlert();
    }

    public final AppCompatActivity getCurrentActivity() {
        return currentActivity;
    }

    public final boolean isTestBuild() {
        return testBuild;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the tracked activity itself is destroyed; queued alerts then wait for
        // the next resume.
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Non-AppCompat activities are ignored and leave the previously tracked activity in place.
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }
        currentActivity = (AppCompatActivity) activity;
        showNextAlert();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    private final class PendingAlert {
        private final int titleRes;
        private final int messageRes;
        private final AlertLevel type;

        public PendingAlert(int titleRes, int messageRes, AlertLevel type) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.type = type;
        }

        public final int getTitleRes() {
            return titleRes;
        }

        public final int getMessageRes() {
            return messageRes;
        }

        public final AlertLevel getType() {
            return type;
        }
    }
}
