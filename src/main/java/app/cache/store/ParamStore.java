/*
 * Manages rows of the params table, each a named parameter under a topic with a type, decoration,
 * draw flag and comment, following the same pattern as DataStore. Each operation is a Function1
 * over SQLiteDatabase run by database.use, and Cursor readers shape the results. getOrCreate looks
 * a parameter up by name within a topic and inserts a default one if none exists. Deleting a
 * parameter first removes its measurement rows through the DataStore obtained at construction,
 * then the params row, and only then emits the id. Inserts, updates and deletes are reported
 * through three emitters, as in DataStore.
 */
package app.cache.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.bean.ParamItem;
import app.common.event.EventEmitter;
import app.common.util.SingletonHolder;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.SelectQueryBuilder;
import org.jetbrains.anko.db.SqlOrderDirection;
import org.jetbrains.anko.db.UpdateQueryBuilder;

public final class ParamStore {
    private final HealthCardDatabase database;
    /**
     * Used by deleteById to remove a parameter's measurement rows before the parameter row itself.
     */
    private final DataStore dataStore;
    /**
     * Receives the id of each inserted parameter, including those created by getOrCreate.
     */
    private final EventEmitter<Long> savedIds = new EventEmitter<>();
    /**
     * Emitted after a parameter and its data are deleted; the per-row data deletions are announced
     * separately on DataStore's own emitter.
     */
    private final EventEmitter<Long> deletedIds = new EventEmitter<>();
    /**
     * Emits the parameter id after update runs, whether or not a row matched.
     */
    private final EventEmitter<Long> updatedIds = new EventEmitter<>();

    /**
     * 读取参数编号.
     */
    static final class ReadId extends Lambda<Long> implements Function1<Cursor, Long> {
        public static final ReadId INSTANCE = new ReadId();

        ReadId() {
            super(1);
        }

        @Override
        public Long invoke(Cursor cursor) {
            Intrinsics.checkNotNullParameter(cursor, "$receiver");
            // Reads only the first row; -1 means no match, which FindOrCreateAction tests with
            // paramId >= 0.
            return Long.valueOf(cursor.moveToNext() ? cursor.getLong(0) : -1);
        }
    }

    /**
     * 删除指定编号的参数项.
     */
    final class DeleteParamById extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
        private final long paramId;

        DeleteParamById(long id) {
            super(1);
            this.paramId = id;
        }

        @Override
        public Integer invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            // Removes only the params row; deleteById clears the data rows beforehand.
            return app.cache.store.DatabaseKt.delete(db, "params", "param_id = {id}", TuplesKt.to("id", Long.valueOf(paramId)));
        }
    }

    /**
     * 按名称查找主题下的参数项，不存在时创建并录入.
     *
     * @param name 参数名称
     * @param topicId 隶属测量主题
     */
    final class FindOrCreateAction extends Lambda<ParamItem> implements Function1<SQLiteDatabase, ParamItem> {
        private final String name;
        private final long topicId;

        FindOrCreateAction(String name, long topicId) {
            super(1);
            this.name = name;
            this.topicId = topicId;
        }

        @Override
        public ParamItem invoke(SQLiteDatabase db) {
            ParamItem paramItem;
            Intrinsics.checkNotNullParameter(db, "$receiver");
            SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "params", "param_id");
            query.whereArgs("name = {name} and topic_id = {topicId}", TuplesKt.to("name", name), TuplesKt.to("topicId", Long.valueOf(topicId)));
            // If several rows share this name and topic, whichever the cursor returns first is
            // used.
            long paramId = query.exec(ReadId.INSTANCE);
            if (paramId >= 0) {
                // The row was found moments earlier in this call, so a null here makes
                // checkNotNull throw instead of returning null to the caller.
                paramItem = getById(paramId);
                Intrinsics.checkNotNull(paramItem);
            } else {
                // Defaults for a new parameter: id -1 so save accepts it, type 0, decoration 0,
                // enabled and an empty comment. save fills in the id before the item is returned.
                paramItem = new ParamItem(-1, topicId, name, 0, 0, true, "");
                save(paramItem);
            }
            return paramItem;
        }
    }

    /**
     * 构造函数.
     *
     * @param context 上下文
     */
    private ParamStore(Context context) {
        this.database = DatabaseKt.getDatabase(context);
        // DataStore built from the same Context, used only for cascading deletes.
        this.dataStore = DataStoreKt.dataStore(context);
    }

    /**
     * The marker argument is unused; StoreConstructor passes null to reach the private
     * constructor.
     */
    public ParamStore(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * Never returns null: the result is either the stored parameter or a freshly inserted one
     * carrying its new id.
     */
    public final ParamItem getOrCreate(String name, long topicId) {
        Intrinsics.checkNotNullParameter(name, "name");
        return this.database.use(new FindOrCreateAction(name, topicId));
    }

    public final void deleteById(long paramId) {
        // Data rows go first; a negative paramId throws here from getIdsByParam, so nothing is
        // deleted and no event fires.
        this.dataStore.deleteByParam(paramId);
        this.database.use(new DeleteParamById(paramId));
        // Emitted even when no params row had this id.
        this.deletedIds.emit(Long.valueOf(paramId));
    }

    public final void deleteByTopic(long ownerId) {
        // Parameters are removed in name order, each with its data and its own events; a topic
        // without parameters yields an empty array and nothing happens.
        for (Long paramId : getIdsByTopic(ownerId)) {
            deleteById(paramId.longValue());
        }
    }

    /**
     * 查询指定参数项.
     *
     * @param id 参数编号
     * @return 数据
     */
    final class FindParamById extends Lambda<ParamItem> implements Function1<SQLiteDatabase, ParamItem> {
        private final long id;

        FindParamById(long id) {
            super(1);
            this.id = id;
        }

        /**
         * 生成参数项目实例.
         */
        public final class ParamRowToBean extends Lambda<ParamItem> implements Function1<Cursor, ParamItem> {
            ParamRowToBean() {
                super(1);
            }

            @Override
            public ParamItem invoke(Cursor cursor) {
                ParamItem paramItem;
                Intrinsics.checkNotNullParameter(cursor, "$receiver");
                if (cursor.moveToNext()) {
                    // Indexes follow the select list in invoke: 0 topic_id, 1 name, 2 type, 3
                    // decoration, 4 draw, 5 comment.
                    long topicId = cursor.getLong(0);
                    String name = cursor.getString(1);
                    Intrinsics.checkNotNullExpressionValue(name, "getString(1)");
                    int type = cursor.getInt(2);
                    // A NULL decoration reads as 0.
                    int decoration = cursor.isNull(3) ? 0 : cursor.getInt(3);
                    // A NULL draw counts as enabled; otherwise any positive value enables, so 0
                    // gives false and 1 or 2 give true.
                    boolean enabled = cursor.isNull(4) || cursor.getInt(4) > 0;
                    // A NULL comment becomes an empty string, the same default getOrCreate stores.
                    String comment = cursor.isNull(5) ? "" : cursor.getString(5);
                    Intrinsics.checkNotNullExpressionValue(comment, "if (isNull(5)) \"\" else getString(5)");
                    paramItem = new ParamItem(id, topicId, name, type, decoration, enabled, comment);
                } else {
                    // No row for the id gives null, which getById returns unchanged.
                    paramItem = null;
                }
                return paramItem;
            }
        }

        @Override
        public ParamItem invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "params", "topic_id", "name", "type", "decoration", "draw", "comment");
            query.whereArgs("param_id = {id}", TuplesKt.to("id", Long.valueOf(id)));
            return query.exec(new ParamRowToBean());
        }
    }

    public final void save(ParamItem bean) {
        Intrinsics.checkNotNullParameter(bean, "bean");
        // Only an unsaved parameter (negative id) can be inserted; any other id throws before the
        // database is touched.
        if (!(bean.getId() < 0)) {
            throw new IllegalArgumentException("Illegal param ID");
        }
        this.database.use(new ParamInsertAction(bean));
    }

    /**
     * 录入参数项，回填生成的编号并发出录入通知.
     */
    final class ParamInsertAction extends Lambda<Unit> implements Function1<SQLiteDatabase, Unit> {
        private final ParamItem bean;

        ParamInsertAction(ParamItem bean) {
            super(1);
            this.bean = bean;
        }

        @Override
        public Unit invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            // getOwnerId fills topic_id, getIndex fills decoration, and the enabled flag is stored
            // as 1 or 0 in draw. The value insert returns becomes the bean's id before that id is
            // emitted.
            bean.setId(app.cache.store.DatabaseKt.insert(db, "params", TuplesKt.to("topic_id", Long.valueOf(bean.getOwnerId())),
                    TuplesKt.to("name", bean.getName()), TuplesKt.to("type", Integer.valueOf(bean.getType())),
                    TuplesKt.to("decoration", Integer.valueOf(bean.getIndex())), TuplesKt.to("draw", Integer.valueOf(bean.isEnabled() ? 1 : 0)),
                    TuplesKt.to("comment", bean.getComment())));
            getSavedIds().emit(Long.valueOf(bean.getId()));
            return Unit.INSTANCE;
        }
    }

    /**
     * 查询指定主题下的所有参数项编号列置.
     *
     * @param topicId 绑定的测量主题
     * @return 参数列表
     */
    static final class IdsByTopic extends Lambda<Long[]> implements Function1<SQLiteDatabase, Long[]> {
        private final long topicId;

        IdsByTopic(long topicId) {
            super(1);
            this.topicId = topicId;
        }

        /**
         * 读取参数编号列置.
         */
        public static final class ReadParamIds extends Lambda<Long[]> implements Function1<Cursor, Long[]> {
            public static final ReadParamIds INSTANCE = new ReadParamIds();

            ReadParamIds() {
                super(1);
            }

            @Override
            public Long[] invoke(Cursor cursor) {
                Intrinsics.checkNotNullParameter(cursor, "$receiver");
                int count = cursor.getCount();
                // The array is sized from the cursor's row count with one row read per pass, so
                // ids keep name order; a topic with no parameters gives an empty array.
                Long[] ids = new Long[count];
                for (int i = 0; i < count; i++) {
                    cursor.moveToNext();
                    ids[i] = Long.valueOf(cursor.getLong(0));
                }
                return ids;
            }
        }

        @Override
        public Long[] invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "params", "param_id");
            query.whereArgs("topic_id = {id}", TuplesKt.to("id", Long.valueOf(topicId)));
            // Name order decides the order in which deleteByTopic removes parameters.
            query.orderBy("name", SqlOrderDirection.ASC);
            return query.exec(ReadParamIds.INSTANCE);
        }
    }

    public final EventEmitter<Long> getSavedIds() {
        return this.savedIds;
    }

    public final EventEmitter<Long> getDeletedIds() {
        return this.deletedIds;
    }

    public final ParamItem getById(long id) {
        return this.database.use(new FindParamById(id));
    }

    public final EventEmitter<Long> getUpdatedIds() {
        return this.updatedIds;
    }

    /**
     * 更新参数栏目.
     *
     * @param bean 栏目对象
     */
    final class UpdateParamRow extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
        private final ParamItem bean;

        UpdateParamRow(ParamItem paramItem) {
            super(1);
            this.bean = paramItem;
        }

        @Override
        public Integer invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            // topic_id is not written, so a parameter stays under its topic; the other five
            // columns are overwritten from the bean.
            UpdateQueryBuilder builder = app.cache.store.DatabaseKt.update(db, "params", TuplesKt.to("name", bean.getName()), TuplesKt.to("type", Integer.valueOf(bean.getType())), TuplesKt.to("decoration", Integer.valueOf(bean.getIndex())), TuplesKt.to("draw", Integer.valueOf(bean.isEnabled() ? 1 : 0)), TuplesKt.to("comment", bean.getComment()));
            builder.whereArgs("param_id = {id}", TuplesKt.to("id", Long.valueOf(bean.getId())));
            return Integer.valueOf(builder.exec());
        }
    }

    public final Long[] getIdsByTopic(long ownerId) {
        // Negative topic ids throw IllegalArgumentException; zero is accepted.
        if (!(ownerId >= 0)) {
            throw new IllegalArgumentException("Illegal topic ID");
        }
        return this.database.use(new IdsByTopic(ownerId));
    }

    public final void update(ParamItem bean) {
        Intrinsics.checkNotNullParameter(bean, "bean");
        // Requires a stored id; a negative id throws before UpdateParamRow runs.
        if (!(bean.getId() >= 0)) {
            throw new IllegalArgumentException("Illegal param ID");
        }
        this.database.use(new UpdateParamRow(bean));
        // Emitted after the update whatever the affected row count was.
        this.updatedIds.emit(Long.valueOf(bean.getId()));
    }

    /**
     * 构造函数引用，供单例持有者创建实例.
     */
    static final class StoreConstructor extends Lambda<ParamStore> implements Function1<Context, ParamStore> {
        public static final StoreConstructor INSTANCE = new StoreConstructor();

        StoreConstructor() {
            super(1);
        }

        @Override
        public ParamStore invoke(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Passes null as the unused marker to reach the private constructor.
            return new ParamStore(context, null);
        }
    }

    /**
     * 单例持有者.
     */
    public static final class Factory extends SingletonHolder<ParamStore, Context> {
        private Factory() {
            // SingletonHolder receives this constructor function and calls it with a Context
            // whenever it has to build a ParamStore.
            super(StoreConstructor.INSTANCE);
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Shared holder through which callers obtain ParamStore instances.
     */
    public static final Factory factory = new Factory(null);
}
