/*
 * Resolves AppStats through the application context, so callers may pass an activity.
 */
package com.valsara.healthcard.application;

import android.content.Context;

public final class ApplicationStatsKt {
    public static final AppStats getApplicationStats(Context context) {
        Context applicationContext = context.getApplicationContext();
        return AppStats.Companion.getInstance(applicationContext);
    }
}
