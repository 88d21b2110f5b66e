/*
 * Defines the SQLite schema of four tables chained by id columns: users, topics holding a user_id,
 * params holding a topic_id, and data rows holding a param_id with a date and a numeric value.
 * Each child table gets an index on its parent id. One instance is reached through the companion
 * singleton holder, which getDatabase feeds with the application context. The transaction method
 * wraps work in a single SQLite transaction on the database that the managed helper opens.
 */
package app.cache.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.common.util.SingletonHolder;
import org.jetbrains.anko.db.DatabaseKt;
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper;
import org.jetbrains.anko.db.SqlTypesKt;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;

public final class HealthCardDatabase extends ManagedSQLiteOpenHelper {
    public static final Companion companion = new Companion();

    public HealthCardDatabase(Context context) {
        // The file name is healthcard.db, the null cursor factory selects default cursors, and the
        // schema version is 1.
        super(context, "healthcard.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The third argument true adds IF NOT EXISTS, so a repeat run leaves existing tables
        // alone. AUTOINCREMENT keeps ids from being reused after deletes. Only the two names are
        // required; the other columns may be null.
        DatabaseKt.createTable(db, "users", true, TuplesKt.to("user_id", SqlTypesKt.getINTEGER().plus(SqlTypesKt.getPRIMARY_KEY()).plus(SqlTypesKt.getAUTOINCREMENT())),
                TuplesKt.to("first_name", SqlTypesKt.getTEXT().plus(SqlTypesKt.getNOT_NULL())),
                TuplesKt.to("last_name", SqlTypesKt.getTEXT().plus(SqlTypesKt.getNOT_NULL())),
                TuplesKt.to("birth_date", SqlTypesKt.getINTEGER()),
                TuplesKt.to("sex", SqlTypesKt.getINTEGER()),
                TuplesKt.to("weight", SqlTypesKt.getREAL()),
                TuplesKt.to("size", SqlTypesKt.getINTEGER()),
                TuplesKt.to("comment", SqlTypesKt.getTEXT()));

        // The user_id link is a plain integer column with no declared constraint, so deleting a
        // parent row does not remove its children unless callers delete them as well.
        DatabaseKt.createTable(db, "topics", true, TuplesKt.to("topic_id", SqlTypesKt.getINTEGER().plus(SqlTypesKt.getPRIMARY_KEY()).plus(SqlTypesKt.getAUTOINCREMENT())),
                TuplesKt.to("user_id", SqlTypesKt.getINTEGER().plus(SqlTypesKt.getNOT_NULL())),
                TuplesKt.to("name", SqlTypesKt.getTEXT().plus(SqlTypesKt.getNOT_NULL())),
                TuplesKt.to("date", SqlTypesKt.getINTEGER().plus(SqlTypesKt.getNOT_NULL())),
                TuplesKt.to("comment", SqlTypesKt.getTEXT()));
        // The index is not unique, because one user owns many topics, and IF NOT EXISTS is set.
        // The param and data indexes follow the same pattern.
        DatabaseKt.createIndex(db, "topic_user", "topics", false, true, "user_id");

        DatabaseKt.createTable(db, "params", true, TuplesKt.to("param_id", SqlTypesKt.getINTEGER().plus(SqlTypesKt.getPRIMARY_KEY()).plus(SqlTypesKt.getAUTOINCREMENT())),
                TuplesKt.to("topic_id", SqlTypesKt.getINTEGER().plus(SqlTypesKt.getNOT_NULL())),
                TuplesKt.to("name", SqlTypesKt.getTEXT().plus(SqlTypesKt.getNOT_NULL())),
                TuplesKt.to("type", SqlTypesKt.getINTEGER()),
                TuplesKt.to("decoration", SqlTypesKt.getINTEGER()),
                TuplesKt.to("draw", SqlTypesKt.getINTEGER()),
                TuplesKt.to("comment", SqlTypesKt.getTEXT()));
        DatabaseKt.createIndex(db, "param_topic", "params", false, true, "topic_id");

        // Each row is one reading: a required date and a required REAL value for one param.
        DatabaseKt.createTable(db, "data", true, TuplesKt.to("data_id", SqlTypesKt.getINTEGER().plus(SqlTypesKt.getPRIMARY_KEY()).plus(SqlTypesKt.getAUTOINCREMENT())),
                TuplesKt.to("param_id", SqlTypesKt.getINTEGER().plus(SqlTypesKt.getNOT_NULL())),
                TuplesKt.to("date", SqlTypesKt.getINTEGER().plus(SqlTypesKt.getNOT_NULL())),
                TuplesKt.to("value", SqlTypesKt.getREAL().plus(SqlTypesKt.getNOT_NULL())));
        DatabaseKt.createIndex(db, "data_param", "data", false, true, "param_id");
    }

    /**
     * Runs only when the stored version is lower than the version passed to the constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs f inside a transaction and returns its result; an exception rolls the transaction back.
     * Nested calls join the outer transaction, which commits only when every level succeeded.
     */
    public final <T> T transaction(Function1<SQLiteDatabase, T> f) {
        return use(db -> {
            db.beginTransaction();
            try {
                T result = f.invoke(db);
                // Reached only if f returns normally. If f throws, this line is skipped,
                // endTransaction rolls the work back, and the exception propagates to the caller.
                db.setTransactionSuccessful();
                return result;
            } finally {
                db.endTransaction();
            }
        });
    }

    /**
     * Gives SingletonHolder the constructor as its factory, which getInstance calls with the
     * Context argument.
     */
    public static final class Companion extends SingletonHolder<HealthCardDatabase, Context> {
        private Companion() {
            super(HealthCardDatabase::new);
        }
    }
}
