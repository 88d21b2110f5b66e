package app.cache.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import common.util.SingletonHolder;
import g.a.a.b.c_2;
import g.a.a.b.k;
import kotlin.TuplesKt;

/**
 * Holds the chain users, topics, params, data, where each child row stores its parent's id column.
 */
public final class HealthCardDatabase extends g.a.a.b.d_2 {
    public static final Companion companion = new Companion();

    public HealthCardDatabase(Context context) {
        super(context, "healthcard.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created parent first, so topics, params and data each refer to a table made
        // before them.
        c_2.d(db, "users", true, TuplesKt.to("user_id", k.b().a(k.d()).a(k.a())),
                TuplesKt.to("first_name", k.f().a(k.c())),
                TuplesKt.to("last_name", k.f().a(k.c())),
                TuplesKt.to("birth_date", k.b()),
                TuplesKt.to("sex", k.b()),
                TuplesKt.to("weight", k.e()),
                TuplesKt.to("size", k.b()),
                TuplesKt.to("comment", k.f()));

        c_2.d(db, "topics", true, TuplesKt.to("topic_id", k.b().a(k.d()).a(k.a())),
                TuplesKt.to("user_id", k.b().a(k.c())),
                TuplesKt.to("name", k.f().a(k.c())),
                TuplesKt.to("date", k.b().a(k.c())),
                TuplesKt.to("comment", k.f()));
        c_2.c(db, "topic_user", "topics", false, true, "user_id");

        c_2.d(db, "params", true, TuplesKt.to("param_id", k.b().a(k.d()).a(k.a())),
                TuplesKt.to("topic_id", k.b().a(k.c())),
                TuplesKt.to("name", k.f().a(k.c())),
                TuplesKt.to("type", k.b()),
                TuplesKt.to("decoration", k.b()),
                TuplesKt.to("draw", k.b()),
                TuplesKt.to("comment", k.f()));
        c_2.c(db, "param_topic", "params", false, true, "topic_id");

        c_2.d(db, "data", true, TuplesKt.to("data_id", k.b().a(k.d()).a(k.a())),
                TuplesKt.to("param_id", k.b().a(k.c())),
                TuplesKt.to("date", k.b().a(k.c())),
                TuplesKt.to("value", k.e().a(k.c())));
        c_2.c(db, "data_param", "data", false, true, "param_id");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Builds the single shared instance from a Context. DatabaseKt.getDatabase passes it the
     * application context.
     */
    public static final class Companion extends SingletonHolder<HealthCardDatabase, Context> {
        private Companion() {
            super(HealthCardDatabase::new);
        }
    }
}
