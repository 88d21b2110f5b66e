/*
 * Copies column 0 of each cursor row into a Long array sized by getCount, in cursor order, so no
 * rows gives an empty array. SelectAllUserIds uses it for its sorted user ids.
 */
package app.cache.store;

import android.database.Cursor;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UserIdsReader extends Lambda<Long[]> implements Function1<Cursor, Long[]> {
    public static final UserIdsReader INSTANCE = new UserIdsReader();

    UserIdsReader() {
        super(1);
    }

    @Override
    public final Long[] invoke(Cursor cursor) {
        Intrinsics.checkNotNullParameter(cursor, "$receiver");
        Long[] ids = new Long[cursor.getCount()];
        int length = ids.length;
        for (int i = 0; i < length; i++) {
            // The cursor starts before its first row, so each pass advances first, and pass 0
            // reads row 0.
            cursor.moveToNext();
            ids[i] = Long.valueOf(cursor.getLong(0));
        }
        return ids;
    }
}
