package app.cache.store;

import android.content.Context;

import app.common.util.SingletonHolder;
import kotlin.jvm.internal.Intrinsics;

public final class TopicDaoKt {
    /**
     * The holder is always given the application context, never the caller's possibly short-lived
     * context.
     */
    public static final TopicDao getTopicDao(Context context) {
        Intrinsics.checkNotNullParameter(context, "$this$topicBdd");
        SingletonHolder<TopicDao, Context> holder = TopicDao.Companion;
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        return (TopicDao) holder.getInstance(applicationContext);
    }
}
