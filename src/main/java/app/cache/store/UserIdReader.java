/*
 * Reads column 0 of the first cursor row as a long user id, or returns -1 when the cursor is
 * empty. UserDao.findOrCreate takes -1 to mean it must insert a new user.
 */
package app.cache.store;

import android.database.Cursor;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UserIdReader extends Lambda<Long> implements Function1<Cursor, Long> {
    public static final UserIdReader INSTANCE = new UserIdReader();

    UserIdReader() {
        super(1);
    }

    public final long readId(Cursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "$receiver");
        return cursor.moveToNext() ? cursor.getLong(0) : -1;
    }

    @Override
    public Long invoke(Cursor cursor) {
        return Long.valueOf(readId(cursor));
    }
}
