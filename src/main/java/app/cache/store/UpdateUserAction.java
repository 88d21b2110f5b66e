/*
 * Writes the names, birth date, sex, weight, size and comment of a UserItem to the users row whose
 * user_id equals the item's id. UserDao.update runs it through database.transaction after
 * rejecting negative ids.
 */
package app.cache.store;

import android.database.sqlite.SQLiteDatabase;

import app.model.bean.UserItem;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.UpdateQueryBuilder;

final class UpdateUserAction extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
    final UserItem $bean;

    UpdateUserAction(UserItem userItem) {
        super(1);
        $bean = userItem;
    }

    public final int updateRow(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "$receiver");
        // The columns and getters match the ones UserDao.insert writes, including getBirthDay
        // going into birth_date. Every stored field is overwritten, even when the item still holds
        // defaults such as 0 or an empty comment.
        UpdateQueryBuilder query = app.cache.store.DatabaseKt.update(db, "users", TuplesKt.to("last_name", $bean.getLastName()), TuplesKt.to("first_name", $bean.getFirstName()), TuplesKt.to("birth_date", Long.valueOf($bean.getBirthDay())), TuplesKt.to("sex", Integer.valueOf($bean.getSex())), TuplesKt.to("weight", Double.valueOf($bean.getWeight())), TuplesKt.to("size", Integer.valueOf($bean.getSize())), TuplesKt.to("comment", $bean.getComment()));
        query.whereArgs("user_id = {id}", TuplesKt.to("id", Long.valueOf($bean.getId())));
        // The helper's int result is returned unchanged, and UserDao.update ignores it.
        return query.exec();
    }

    @Override
    public Integer invoke(SQLiteDatabase db) {
        return Integer.valueOf(updateRow(db));
    }
}
