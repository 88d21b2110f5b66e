/*
 * The app's Application class. At startup it records the first-run time once, and it forwards
 * purchase requests to the free-ad manager.
 */
package com.valsara.healthcard.application;

import app.misc.Empty;
import app.ads2.AdApplication;
import app.ads2.FreeAdManagerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AppApplication extends AdApplication {
    /**
     * Default-argument bridge: bit 1 of mask means the listener was omitted. Mask 1 passes null
     * and mask 0 passes the given listener.
     */
    public static void startPurchase$default(AppApplication application, Function1 listener, int mask, Object marker) {
        application.startPurchase((mask & 1) != 0 ? null : listener);
    }

    public final void startPurchase(Function1<? super Boolean, Unit> listener) {
        FreeAdManagerKt.getFreeAdManager(this).requestPurchase(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationStatsKt.getApplicationStats(this).recordFirstRun();
        Empty.noOp();
    }
}
