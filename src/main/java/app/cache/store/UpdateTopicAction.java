/*
 * Writes a TopicItem's name, date and comment back to the topics row whose topic_id equals the
 * item's id. TopicDao.update runs it through database.transaction after rejecting negative ids.
 */
package app.cache.store;

import android.database.sqlite.SQLiteDatabase;

import app.model.bean.TopicItem;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.UpdateQueryBuilder;

final class UpdateTopicAction extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
    final TopicItem $bean;

    UpdateTopicAction(TopicItem topicItem) {
        super(1);
        $bean = topicItem;
    }

    public final int updateRow(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "$receiver");
        // user_id is not among the columns set, so an update never changes which user owns the
        // topic.
        UpdateQueryBuilder query = app.cache.store.DatabaseKt.update(db, "topics", TuplesKt.to("name", $bean.getName()), TuplesKt.to("date", $bean.getDate()), TuplesKt.to("comment", $bean.getComment()));
        query.whereArgs("topic_id = {id}", TuplesKt.to("id", Long.valueOf($bean.getId())));
        // The helper's int result is passed back unchanged, and TopicDao.update does not inspect
        // it.
        return query.exec();
    }

    @Override
    public Integer invoke(SQLiteDatabase db) {
        return Integer.valueOf(updateRow(db));
    }
}
