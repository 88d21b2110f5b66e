/*
 * Reads and writes rows of the data table, each holding a parameter id, a double value and a date,
 * and announces changes through three id emitters. Each public operation wraps its SQL in a small
 * Function1 over SQLiteDatabase that database.use runs. Queries hand their Cursor to a second
 * Function1 that turns rows into the result. Inserts go through save, which accepts only an
 * unsaved record (negative id), while update and the deletes act on existing ids. Saved ids are
 * emitted inside the use block; updated and deleted ids are emitted after it returns. Instances
 * are built through the shared factory.
 */
package app.cache.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.bean.DataRecord;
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

/**
 * 测量数据存取终端.
 */
public final class DataStore {
    /**
     * Helper whose use method runs every action below with a SQLiteDatabase; it is set once in the
     * constructor and never replaced.
     */
    private final HealthCardDatabase database;
    /**
     * Receives the row id of each inserted record, emitted by InsertRowAction after that id has
     * been written back into the record.
     */
    private final EventEmitter<Long> savedIds = new EventEmitter<>();
    /**
     * Emits the id passed to deleteById once the delete has run, whether or not a row matched;
     * deleteByParam therefore emits once per removed row.
     */
    private final EventEmitter<Long> deletedIds = new EventEmitter<>();
    /**
     * Emits the record id after update runs, even when no row had that id.
     */
    private final EventEmitter<Long> updatedIds = new EventEmitter<>();

    /**
     * 补充指定参数的测量数据集合.
     *
     * @param value 录入的测量数据
     * @param date 测量时间
     * @param paramId 参数编号
     */
    final class InsertIfMissing extends Lambda<Unit> implements Function1<SQLiteDatabase, Unit> {
        /**
         * 确保数据表中指定条件的数据项不存在时，执行录入操作
         */
        final class InsertIfEmpty extends Lambda<Unit> implements Function1<Cursor, Unit> {
            /**
             * super(1) sets the Lambda arity to its single argument (here the Cursor); every
             * action and reader in this class does the same.
             */
            InsertIfEmpty() {
                super(1);
            }

            /**
             * Any row at all counts as present, so a value is written only when no row shares this
             * date and parameter, and an existing row keeps its old value. Example: add(5.0, 1000,
             * 3) followed by add(7.0, 1000, 3) leaves one row holding 5.0.
             */
            @Override
            public Unit invoke(Cursor cursor) {
                Intrinsics.checkNotNullParameter(cursor, "$receiver");
                if (!cursor.moveToNext()) {
                    // Id -1 marks the record as new, which save requires; save writes the
                    // generated id into this object and emits it.
                    DataRecord record = new DataRecord(-1, paramId, value, date);
                    // save starts its own database.use call while this query's cursor is still
                    // being read.
                    save(record);
                }
                return Unit.INSTANCE;
            }
        }

        /**
         * Captured arguments of add; value is used only when inserting and plays no part in the
         * existence check.
         */
        private final double value;
        private final long date;
        private final long paramId;

        InsertIfMissing(double value, long date, long paramId) {
            super(1);
            this.value = value;
            this.date = date;
            this.paramId = paramId;
        }

        @Override
        public Unit invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            // Only data_id is selected because the cursor is tested for a row and never read; the
            // named placeholders in whereArgs are bound from the pairs that follow.
            SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "data", "data_id");
            // Matching is on the exact stored date, so two measurements of one parameter whose
            // dates differ by one unit are both kept.
            query.whereArgs("date = {date} and param_id = {paramId}", TuplesKt.to("date", Long.valueOf(date)),
                    TuplesKt.to("paramId", Long.valueOf(paramId)));
            query.exec(new InsertIfEmpty());
            return Unit.INSTANCE;
        }
    }

    /**
     * 按参数结果数量统计结构.
     */
    static final class CountByParam extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
        /**
         * 读取参数结果数量统计结果
         */
        static final class ReadCount extends Lambda<Integer> implements Function1<Cursor, Integer> {
            public static final ReadCount INSTANCE = new ReadCount();

            ReadCount() {
                super(1);
            }

            @Override
            public Integer invoke(Cursor cursor) {
                Intrinsics.checkNotNullParameter(cursor, "$receiver");
                // count(*) without grouping yields exactly one row, so the first move is not
                // checked; the count is 0 when the parameter has no data.
                cursor.moveToNext();
                return Integer.valueOf(cursor.getInt(0));
            }
        }

        private final long paramId;

        CountByParam(long paramId) {
            super(1);
            this.paramId = paramId;
        }

        @Override
        public Integer invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "data", "count(*)");
            query.whereArgs("param_id = {id}", TuplesKt.to("id", Long.valueOf(paramId)));
            return query.exec(ReadCount.INSTANCE);
        }
    }

    /**
     * 删除指定编号的测量数据项.
     *
     * @param id 数据项编号
     */
    final class DeleteById extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
        private final long id;

        DeleteById(long id) {
            super(1);
            this.id = id;
        }

        @Override
        public Integer invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            // Returns the number of rows removed, which deleteById ignores.
            return app.cache.store.DatabaseKt.delete(db, "data", "data_id = {id}", TuplesKt.to("id", Long.valueOf(id)));
        }
    }

    /**
     * 构造函数.
     *
     * @param context 上下文
     */
    private DataStore(Context context) {
        this.database = DatabaseKt.getDatabase(context);
    }

    /**
     * The marker argument is unused; StoreConstructor passes null to reach the private
     * constructor.
     */
    public DataStore(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * 补充指定参数的测量数据集合.
     *
     * @param value 录入的测量数据
     * @param date 测量时间
     * @param paramId 参数编号
     */
    public final void add(double value, long date, long paramId) {
        // Gives no result, so callers learn of an actual insert only through savedIds.
        this.database.use(new InsertIfMissing(value, date, paramId));
    }

    /**
     * 统计参数下的所有测量数据.
     *
     * @param param 绑定的参数
     * @return 测量结果数量
     */
    public final int countByParam(long param) {
        return this.database.use(new CountByParam(param));
    }

    /**
     * 删除指定编号的测量数据项.
     *
     * @param dataId 数据项编号
     */
    public final void deleteById(long dataId) {
        // The row is deleted before listeners are told, so once it is gone a listener calling
        // getById for this id gets null.
        this.database.use(new DeleteById(dataId));
        this.deletedIds.emit(Long.valueOf(dataId));
    }

    /**
     * 删除指定参数绑定的所有测量数据.
     *
     * @param param 绑定的参数
     */
    public final void deleteByParam(long param) {
        // Ids are read once up front, oldest date first, and each is removed with its own use call
        // and deletedIds event. A negative param throws from getIdsByParam before anything is
        // deleted; no rows gives an empty array and no events.
        for (Long dataId : getIdsByParam(param)) {
            deleteById(dataId.longValue());
        }
    }

    public final DataRecord getById(long id) {
        // Returns null when no row has this id.
        return this.database.use(new FindById(id));
    }

    public final Long[] getIdsByParam(long param) {
        // Negative ids are rejected with IllegalArgumentException; zero is accepted.
        if (!(param >= 0)) {
            throw new IllegalArgumentException("Illegal param ID");
        }
        return this.database.use(new IdsByParam(param));
    }

    public final EventEmitter<Long> getSavedIds() {
        return this.savedIds;
    }

    public final EventEmitter<Long> getDeletedIds() {
        return this.deletedIds;
    }

    public final EventEmitter<Long> getUpdatedIds() {
        return this.updatedIds;
    }

    /**
     * 查询指定编号的测量数据项.
     *
     * @param id 测量编号
     */
    final class FindById extends Lambda<DataRecord> implements Function1<SQLiteDatabase, DataRecord> {
        /**
         * 读取并创建测量数据项的实体对象
         */
        final class DataRowToBean extends Lambda<DataRecord> implements Function1<Cursor, DataRecord> {
            DataRowToBean() {
                super(1);
            }

            @Override
            public DataRecord invoke(Cursor cursor) {
                Intrinsics.checkNotNullParameter(cursor, "$receiver");
                // Column indexes follow the select list in invoke: 0 is param_id, 1 is value, 2 is
                // date. The record id is not selected but taken from the query argument.
                return cursor.moveToNext()
                        ? new DataRecord(id, cursor.getLong(0), cursor.getDouble(1), cursor.getLong(2))
                        : null;
            }
        }

        private final long id;

        FindById(long id) {
            super(1);
            this.id = id;
        }

        @Override
        public DataRecord invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "data", "param_id", "value", "date");
            query.whereArgs("data_id = {id}", TuplesKt.to("id", Long.valueOf(id)));
            return query.exec(new DataRowToBean());
        }
    }

    /**
     * 查询指定参数的所有测量数据编号.
     *
     * @param paramId 测量参数
     */
    static final class IdsByParam extends Lambda<Long[]> implements Function1<SQLiteDatabase, Long[]> {
        /**
         * 读取数据编号列表
         */
        static final class ReadIds extends Lambda<Long[]> implements Function1<Cursor, Long[]> {
            public static final ReadIds INSTANCE = new ReadIds();

            ReadIds() {
                super(1);
            }

            @Override
            public Long[] invoke(Cursor cursor) {
                Intrinsics.checkNotNullParameter(cursor, "$receiver");
                // The array is sized from the cursor's row count and each pass advances one row,
                // so index i holds the i-th id in date order; zero rows give an empty array.
                int count = cursor.getCount();
                Long[] ids = new Long[count];
                for (int i = 0; i < count; i++) {
                    cursor.moveToNext();
                    ids[i] = Long.valueOf(cursor.getLong(0));
                }
                return ids;
            }
        }

        private final long paramId;

        IdsByParam(long paramId) {
            super(1);
            this.paramId = paramId;
        }

        @Override
        public Long[] invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "data", "data_id");
            query.whereArgs("param_id = {id}", TuplesKt.to("id", Long.valueOf(paramId)));
            // Ascending date is the order in which deleteByParam removes a parameter's rows.
            query.orderBy("date", SqlOrderDirection.ASC);
            return query.exec(ReadIds.INSTANCE);
        }
    }

    /**
     * 使用获得的测量数据值更新数据项.
     *
     * @param bean 测量数据值
     */
    final class UpdateRow extends Lambda<Integer> implements Function1<SQLiteDatabase, Integer> {
        private final DataRecord bean;

        UpdateRow(DataRecord dataRecord) {
            super(1);
            this.bean = dataRecord;
        }

        @Override
        public Integer invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            // Only value and date are written; param_id keeps its stored value, so this update
            // leaves a record under the same parameter.
            UpdateQueryBuilder builder = app.cache.store.DatabaseKt.update(db, "data", TuplesKt.to("value", Double.valueOf(bean.getValue())), TuplesKt.to("date", Long.valueOf(bean.getDate())));
            builder.whereArgs("data_id = {id}", TuplesKt.to("id", Long.valueOf(bean.getId())));
            // Returns the affected row count, which update discards.
            return Integer.valueOf(builder.exec());
        }
    }

    public final void save(DataRecord bean) {
        Intrinsics.checkNotNullParameter(bean, "bean");
        // Only an unsaved record (negative id) can be inserted; an existing id throws
        // IllegalArgumentException before the database is touched.
        if (!(bean.getId() < 0)) {
            throw new IllegalArgumentException("Illegal data ID");
        }
        this.database.use(new InsertRowAction(bean));
    }

    /**
     * 录入测量数据项，回填生成的编号并发出录入通知.
     */
    final class InsertRowAction extends Lambda<Unit> implements Function1<SQLiteDatabase, Unit> {
        private final DataRecord bean;

        InsertRowAction(DataRecord bean) {
            super(1);
            this.bean = bean;
        }

        @Override
        public Unit invoke(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "$receiver");
            // The value returned by insert replaces the record's id, so the caller's object
            // carries its new id once save returns; getSourceId supplies the param_id column.
            bean.setId(app.cache.store.DatabaseKt.insert(db, "data", TuplesKt.to("param_id", Long.valueOf(bean.getSourceId())),
                    TuplesKt.to("value", Double.valueOf(bean.getValue())), TuplesKt.to("date", Long.valueOf(bean.getDate()))));
            // This fires inside the database.use block, before save returns.
            getSavedIds().emit(Long.valueOf(bean.getId()));
            return Unit.INSTANCE;
        }
    }

    public final void update(DataRecord bean) {
        Intrinsics.checkNotNullParameter(bean, "bean");
        // Requires a stored id; a negative id throws before any SQL runs, so unsaved records never
        // reach UpdateRow.
        if (!(bean.getId() >= 0)) {
            throw new IllegalArgumentException("Illegal data ID");
        }
        this.database.use(new UpdateRow(bean));
        this.updatedIds.emit(Long.valueOf(bean.getId()));
    }

    /**
     * 构造函数引用，供单例持有者创建实例.
     */
    static final class StoreConstructor extends Lambda<DataStore> implements Function1<Context, DataStore> {
        public static final StoreConstructor INSTANCE = new StoreConstructor();

        StoreConstructor() {
            super(1);
        }

        @Override
        public DataStore invoke(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Passes null as the unused marker to reach the private constructor.
            return new DataStore(context, null);
        }
    }

    /**
     * 单例持有者.
     */
    public static final class Factory extends SingletonHolder<DataStore, Context> {
        private Factory() {
            // SingletonHolder receives this constructor function and calls it with a Context
            // whenever it has to build a DataStore.
            super(StoreConstructor.INSTANCE);
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Shared holder through which callers obtain DataStore instances.
     */
    public static final Factory factory = new Factory(null);
}
