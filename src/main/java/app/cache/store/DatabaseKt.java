package app.cache.store;

import android.content.Context;

public final class DatabaseKt {
    public static final HealthCardDatabase getDatabase(Context context) {
        // The application context outlives any Activity, so the shared instance does not hold on
        // to one.
        Context applicationContext = context.getApplicationContext();
        return HealthCardDatabase.companion.getInstance(applicationContext);
    }
}
