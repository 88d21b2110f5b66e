/*
 * Gives callers their UserDao. It always passes the application context, not the caller's own
 * Context, to UserDao.Companion.getInstance.
 */
package app.cache.store;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class UserDaoKt {
    public static final UserDao getUserDao(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return UserDao.Companion.getInstance(applicationContext);
    }
}
