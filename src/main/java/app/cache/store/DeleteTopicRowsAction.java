/*
 * Deletes the rows of the topics table whose topic_id equals the id captured at construction. It
 * is a one-argument function over a SQLiteDatabase, and TopicDao.delete passes it to
 * database.transaction after the topic's parameters are cleared.
 */
package app.cache.store;

import android.database.sqlite.SQLiteDatabase;

import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DeleteTopicRowsAction extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
    final long $id;

    DeleteTopicRowsAction(long id) {
        super(1);
        $id = id;
    }

    public final int deleteRows(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "$receiver");
        // The {id} placeholder is bound by name to $id, and the int the delete helper returns is
        // handed back unchanged.
        return app.cache.store.DatabaseKt.delete(db, "topics", "topic_id = {id}", TuplesKt.to("id", Long.valueOf($id)));
    }

    @Override
    public Integer invoke(SQLiteDatabase db) {
        return Integer.valueOf(deleteRows(db));
    }
}
