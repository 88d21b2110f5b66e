/*
 * Creates a TopicDao from a Context for TopicDao.Companion. It checks the context is non-null and
 * calls the public constructor, passing null for its unused marker.
 */
package app.cache.store;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

final class TopicDaoFactory extends Lambda<TopicDao> implements Function1<Context, TopicDao> {
    public static final TopicDaoFactory INSTANCE = new TopicDaoFactory();

    TopicDaoFactory() {
        super(1);
    }

    @Override
    public final TopicDao invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new TopicDao(context, null);
    }
}
