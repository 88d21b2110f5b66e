package app.cache.store;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ParamStoreKt {
    public static final ParamStore parameterBdd(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$parameterBdd");
        // The application context is used so the singleton is built the same way from any caller's
        // context.
        ParamStore paramStore = ParamStore.factory.getInstance(context.getApplicationContext());
        return paramStore;
    }
}
