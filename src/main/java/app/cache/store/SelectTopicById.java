/*
 * Loads one topic by id. It selects user_id, name, date and comment from the topics row whose
 * topic_id matches, and a local mapper builds a TopicItem from the first row, or returns null when
 * no row matches. TopicDao.getById runs it, and TopicDao.findOrCreate calls getById once a
 * matching id has been found.
 */
package app.cache.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.bean.TopicItem;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.SelectQueryBuilder;

final class SelectTopicById extends Lambda<TopicItem> implements Function1<SQLiteDatabase, TopicItem> {
    final long $id;

    SelectTopicById(long id) {
        super(1);
        $id = id;
    }

    @Override
    public final TopicItem invoke(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "$receiver");
        // This column list fixes the cursor indexes the mapper reads: 0 is user_id, 1 is name, 2
        // is date and 3 is comment.
        SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "topics", "user_id", "name", "date", "comment");
        query.whereArgs("topic_id = {id}", TuplesKt.to("id", Long.valueOf($id)));
        final class TopicRowMapper extends Lambda<TopicItem> implements Function1<Cursor, TopicItem> {
            TopicRowMapper() {
                super(1);
            }

            @Override
            public final TopicItem invoke(Cursor cursor) {
                TopicItem topicItem;
                Intrinsics.checkNotNullParameter(cursor, "$receiver");
                // Only the first row is read. An empty result gives null instead of an exception,
                // so callers must handle null.
                if (cursor.moveToNext()) {
                    // topic_id is not selected, so the item's id is copied from the captured $id.
                    long id = $id;
                    long userId = cursor.getLong(0);
                    String name = cursor.getString(1);
                    // A NULL name in the row makes this check throw.
                    Intrinsics.checkNotNullExpressionValue(name, "getString(1)");
                    long date = cursor.getLong(2);
                    // A NULL comment becomes an empty string, so the TopicItem always gets a
                    // non-null comment.
                    String comment = cursor.isNull(3) ? "" : cursor.getString(3);
                    Intrinsics.checkNotNullExpressionValue(comment, "if (isNull(3)) \"\" else getString(3)");
                    topicItem = new TopicItem(id, userId, name, date, comment);
                } else {
                    topicItem = null;
                }
                return topicItem;
            }
        }

        return query.exec(new TopicRowMapper());
    }
}
