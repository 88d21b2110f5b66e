/*
 * Loads one user by id. It selects the name, birth date, sex, weight, size and comment columns
 * from the users row whose user_id matches. A local mapper turns the first row into a UserItem, or
 * returns null when no row matches. UserDao.getById runs it, and UserDao.findOrCreate calls
 * getById after finding an id.
 */
package app.cache.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.bean.UserItem;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.SelectQueryBuilder;

final class SelectUserById extends Lambda<UserItem> implements Function1<SQLiteDatabase, UserItem> {
    final long $id;

    SelectUserById(long id) {
        super(1);
        $id = id;
    }

    @Override
    public final UserItem invoke(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "$receiver");
        // The cursor indexes follow this list: 0 first_name, 1 last_name, 2 birth_date, 3 sex, 4
        // weight, 5 size, 6 comment.
        SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "users", "first_name", "last_name", "birth_date", "sex", "weight", "size", "comment");
        query.whereArgs("user_id = {id}", TuplesKt.to("id", Long.valueOf($id)));
        final class UserRowMapper extends Lambda<UserItem> implements Function1<Cursor, UserItem> {
            UserRowMapper() {
                super(1);
            }

            @Override
            public final UserItem invoke(Cursor cursor) {
                UserItem userItem;
                Intrinsics.checkNotNullParameter(cursor, "$receiver");
                // Only the first row is used, and an empty result yields null.
                if (cursor.moveToNext()) {
                    // user_id is not selected, so the id is taken from the captured $id.
                    long id = $id;
                    String firstName = cursor.getString(0);
                    // Both name columns must be non-null, or these checks throw.
                    Intrinsics.checkNotNullExpressionValue(firstName, "getString(0)");
                    String lastName = cursor.getString(1);
                    Intrinsics.checkNotNullExpressionValue(lastName, "getString(1)");
                    // size starts at 0 and stays 0 when the size column is NULL.
                    long size = 0;
                    // A NULL birth_date becomes 0 and a NULL weight becomes 0.0, so the UserItem
                    // always gets numbers.
                    long birthDate = cursor.isNull(2) ? 0 : cursor.getLong(2);
                    int sex = cursor.getInt(3);
                    double weight = cursor.isNull(4) ? 0.0 : cursor.getDouble(4);
                    if (!cursor.isNull(5)) {
                        // size is read as an int, widened to long and narrowed back to int at
                        // construction, so its value keeps the int range, e.g. 175 stays 175.
                        size = (long) cursor.getInt(5);
                    }
                    // A NULL comment becomes an empty string, which keeps the constructor argument
                    // non-null.
                    String comment = cursor.isNull(6) ? "" : cursor.getString(6);
                    Intrinsics.checkNotNullExpressionValue(comment, "if (isNull(6)) \"\" else getString(6)");
                    userItem = new UserItem(id, firstName, lastName, birthDate, sex, weight, (int) size, comment);
                } else {
                    userItem = null;
                }
                return userItem;
            }
        }

        return query.exec(new UserRowMapper());
    }
}
