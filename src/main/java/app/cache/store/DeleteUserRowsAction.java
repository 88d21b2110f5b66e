/*
 * Deletes the rows of the users table whose user_id equals the captured id. UserDao.delete runs it
 * through database.transaction only after that user's topics have been deleted through TopicDao.
 */
package app.cache.store;

import android.database.sqlite.SQLiteDatabase;

import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DeleteUserRowsAction extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
    final long $id;

    DeleteUserRowsAction(long id) {
        super(1);
        $id = id;
    }

    public final int deleteRows(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "$receiver");
        // The {id} placeholder is bound by name to $id, and the helper's int result is returned as
        // it comes.
        return app.cache.store.DatabaseKt.delete(db, "users", "user_id = {id}", TuplesKt.to("id", Long.valueOf($id)));
    }

    @Override
    public Integer invoke(SQLiteDatabase db) {
        return Integer.valueOf(deleteRows(db));
    }
}
