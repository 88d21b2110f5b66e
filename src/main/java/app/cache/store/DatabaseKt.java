package app.cache.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import kotlin.Pair;
import org.jetbrains.anko.db.SelectQueryBuilder;
import org.jetbrains.anko.db.UpdateQueryBuilder;

public final class DatabaseKt {
    public static final HealthCardDatabase getDatabase(Context context) {
        // The application context outlives any Activity, so the shared instance does not hold on
        // to one.
        Context applicationContext = context.getApplicationContext();
        return HealthCardDatabase.companion.getInstance(applicationContext);
    }

    public static final SelectQueryBuilder select(SQLiteDatabase db, String table, String... columns) {
        return org.jetbrains.anko.db.DatabaseKt.select(db, table, columns);
    }

    /**
     * Returns the new row's id, or -1 when the insert failed.
     */
    @SafeVarargs
    public static final long insert(SQLiteDatabase db, String table, Pair<String, ?>... values) {
        return org.jetbrains.anko.db.DatabaseKt.insert(db, table, values);
    }

    @SafeVarargs
    public static final UpdateQueryBuilder update(SQLiteDatabase db, String table, Pair<String, ?>... values) {
        return org.jetbrains.anko.db.DatabaseKt.update(db, table, values);
    }

    /**
     * The where clause names its values as {name}; they are bound as SQL parameters. Returns the
     * number of rows deleted.
     */
    @SafeVarargs
    public static final int delete(SQLiteDatabase db, String table, String where, Pair<String, ?>... args) {
        return org.jetbrains.anko.db.DatabaseKt.delete(db, table, where, args);
    }
}
