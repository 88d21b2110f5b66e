/*
 * Creates a UserDao from a Context for UserDao.Companion. It checks the context is non-null and
 * calls the public constructor, passing null for its unused marker.
 */
package app.cache.store;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

final class UserDaoFactory extends Lambda<UserDao> implements Function1<Context, UserDao> {
    public static final UserDaoFactory INSTANCE = new UserDaoFactory();

    UserDaoFactory() {
        super(1);
    }

    @Override
    public final UserDao invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new UserDao(context, null);
    }
}
