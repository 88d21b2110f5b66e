/*
 * Reads the user_id of every row in users, sorted by first_name and then last_name, both
 * ascending. UserIdsReader turns the rows into a Long array, and UserDao.getAllIds runs this
 * shared INSTANCE.
 */
package app.cache.store;

import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.SelectQueryBuilder;
import org.jetbrains.anko.db.SqlOrderDirection;

final class SelectAllUserIds extends Lambda<Long[]> implements Function1<SQLiteDatabase, Long[]> {
    public static final SelectAllUserIds INSTANCE = new SelectAllUserIds();

    SelectAllUserIds() {
        super(1);
    }

    @Override
    public final Long[] invoke(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "$receiver");
        SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "users", "user_id");
        SqlOrderDirection order = SqlOrderDirection.ASC;
        // first_name is the primary sort key, and last_name only orders users whose first names
        // are equal, e.g. "Ann B" comes before "Ann C", which comes before "Bob A".
        query.orderBy("first_name", order);
        query.orderBy("last_name", order);
        return query.exec(UserIdsReader.INSTANCE);
    }
}
