package app.cache.store;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class DataStoreKt {
    public static final DataStore dataBdd(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$dataBdd");
        // The application context is passed so the single instance does not depend on which
        // context the caller uses.
        DataStore dataStore = DataStore.factory.getInstance(context.getApplicationContext());
        return dataStore;
    }
}
