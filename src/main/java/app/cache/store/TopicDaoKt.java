/*
 * Gives callers their TopicDao. It always passes the application context, not the caller's own
 * Context, to TopicDao.Companion.getInstance.
 */
package app.cache.store;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class TopicDaoKt {
    public static final TopicDao getTopicDao(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return TopicDao.Companion.getInstance(applicationContext);
    }
}
