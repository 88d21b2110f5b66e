package app.cache.store;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

/**
 * Constructor reference that UserDao.Companion calls to build its single UserDao from a Context.
 */
final class UserDaoFactory extends FunctionReferenceImpl implements Function1<Context, UserDao> {
    public static final UserDaoFactory INSTANCE = new UserDaoFactory();

    UserDaoFactory() {
        super(1, UserDao.class, "<init>", "<init>(Landroid/content/Context;)V", 0);
    }

    @Override
    public final UserDao invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "p1");
        return new UserDao(context, null);
    }
}
