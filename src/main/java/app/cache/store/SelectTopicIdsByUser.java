/*
 * Lists the topic_id values of one user's topics, newest date first, as a Long array built by
 * TopicIdsReader. TopicDao.getIdsByUser runs it only after it rejects negative user ids.
 */
package app.cache.store;

import android.database.sqlite.SQLiteDatabase;

import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.SelectQueryBuilder;
import org.jetbrains.anko.db.SqlOrderDirection;

final class SelectTopicIdsByUser extends Lambda<Long[]> implements Function1<SQLiteDatabase, Long[]> {
    final long $userId;

    SelectTopicIdsByUser(long userId) {
        super(1);
        $userId = userId;
    }

    @Override
    public final Long[] invoke(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "$receiver");
        SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "topics", "topic_id");
        query.whereArgs("user_id = {id}", TuplesKt.to("id", Long.valueOf($userId)));
        // DESC returns the largest date first. For example, dates 100, 300 and 200 come back in
        // the order 300, 200, 100.
        query.orderBy("date", SqlOrderDirection.DESC);
        return query.exec(TopicIdsReader.INSTANCE);
    }
}
