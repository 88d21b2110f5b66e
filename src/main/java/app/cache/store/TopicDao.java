/*
 * Reads, finds or creates, inserts, updates and deletes rows of the topics table by passing small
 * function objects to database.transaction. It reports changed ids on three EventEmitters.
 * Instances come from Companion, a SingletonHolder given TopicDaoFactory, normally through
 * TopicDaoKt.getTopicDao. A negative id marks a topic that is not stored yet: insert requires one
 * and sets the new id, while update and getIdsByUser reject negative ids. delete clears the
 * topic's parameters in paramStore before removing its row and emitting the id.
 */
package app.cache.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.common.event.EventEmitter;
import app.common.util.SingletonHolder;
import app.model.bean.TopicItem;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.SelectQueryBuilder;

public final class TopicDao {
    public static final Companion Companion = new Companion(null);
    private final HealthCardDatabase database;
    /**
     * Gets each topic id passed to delete, after that topic's parameters and row delete have run.
     */
    private final EventEmitter<Long> deletedIds;
    /**
     * Gets the id insert assigned, from inside the insert action before transaction returns.
     */
    private final EventEmitter<Long> insertedIds;
    /**
     * Holds parameters tied to topics, and delete clears them by topic id before the topic row is
     * removed.
     */
    private final ParamStore paramStore;
    /**
     * Gets the id of each item passed to update, after its update action has run.
     */
    private final EventEmitter<Long> updatedIds;

    private TopicDao(Context context) {
        this.database = DatabaseKt.getDatabase(context);
        this.paramStore = ParamStoreKt.paramStore(context);
        this.insertedIds = new EventEmitter<>();
        this.updatedIds = new EventEmitter<>();
        this.deletedIds = new EventEmitter<>();
    }

    // Instantiated through Companion object
    public TopicDao(Context context, DefaultConstructorMarker marker) {
        // The marker is ignored, and this constructor only delegates so that TopicDaoFactory can
        // create instances.
        this(context);
    }

    /**
     * Returns null when no topic has this id.
     */
    public final TopicItem getById(long id) {
        return this.database.transaction(new SelectTopicById(id));
    }

    public final TopicItem findOrCreate(String name, long userId) {
        Intrinsics.checkNotNullParameter(name, "name");
        // The lookup, getById and insert all run inside the action given to database.transaction,
        // so those calls nest their own transaction calls inside it.
        final class FindOrCreateTopicAction extends Lambda<TopicItem> implements Function1<SQLiteDatabase, TopicItem> {
            FindOrCreateTopicAction() {
                super(1);
            }

            @Override
            public final TopicItem invoke(SQLiteDatabase db) {
                Intrinsics.checkNotNullParameter(db, "$receiver");
                SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "topics", "topic_id");
                query.whereArgs("name = {name} and user_id = {userId}", TuplesKt.to("name", name), TuplesKt.to("userId", Long.valueOf(userId)));
                // TopicIdReader returns -1 when nothing matches, so topicId >= 0 means found. If
                // several topics share the name and owner, only the first row's id is used.
                long topicId = query.exec(TopicIdReader.INSTANCE);
                TopicItem topicItem;
                if (topicId >= 0) {
                    topicItem = TopicDao.this.getById(topicId);
                    // The id was just read from the same table, so getById should find it, and a
                    // null here throws.
                    Intrinsics.checkNotNull(topicItem);
                } else {
                    // No matching topic yet: create it
                    topicItem = new TopicItem(-1, userId, name, 0, "");
                    // insert writes the new id into topicItem through setId, so the returned item
                    // carries the stored id instead of -1. It starts with date 0 and an empty
                    // comment.
                    TopicDao.this.insert(topicItem);
                }
                return topicItem;
            }
        }

        return this.database.transaction(new FindOrCreateTopicAction());
    }

    public final void delete(long id) {
        // The topic's parameters go first, then the topic row, and only then is the id emitted, so
        // listeners hear of it after both are gone.
        this.paramStore.deleteByTopic(id);
        this.database.transaction(new DeleteTopicRowsAction(id));
        this.deletedIds.emit(Long.valueOf(id));
    }

    public final void deleteByUser(long userId) {
        // Topic ids are read once, and each one goes through delete, so each topic gets its
        // parameters cleared and its own deletedIds event. An unknown user gives an empty array
        // and nothing is deleted, while a negative userId throws from getIdsByUser.
        for (Long topicId : getIdsByUser(userId)) {
            delete(topicId.longValue());
        }
    }

    public final EventEmitter<Long> getDeletedIds() {
        return this.deletedIds;
    }

    public final EventEmitter<Long> getInsertedIds() {
        return this.insertedIds;
    }

    public final Long[] getIdsByUser(long userId) {
        // Rejects negative user ids such as -1, which marks an unsaved item.
        if (!(userId >= 0)) {
            throw new IllegalArgumentException("Illegal user ID");
        }
        return this.database.transaction(new SelectTopicIdsByUser(userId));
    }

    public final EventEmitter<Long> getUpdatedIds() {
        return this.updatedIds;
    }

    public final void insert(TopicItem topicItem) {
        Intrinsics.checkNotNullParameter(topicItem, "bean");
        // Only unsaved topics may be inserted, so an id of 0 or more throws.
        if (!(topicItem.getId() < 0)) {
            throw new IllegalArgumentException("Illegal topic ID");
        }
        final class InsertTopicAction extends Lambda<Unit> implements Function1<SQLiteDatabase, Unit> {
            InsertTopicAction() {
                super(1);
            }

            public final void insertRow(SQLiteDatabase db) {
                Intrinsics.checkNotNullParameter(db, "$receiver");
                // Only user_id, name and date are written, so the comment is not stored here.
                // setId takes whatever id the insert helper returns.
                topicItem.setId(app.cache.store.DatabaseKt.insert(db, "topics", TuplesKt.to("user_id", topicItem.getOwnerId()), TuplesKt.to("name", topicItem.getName()), TuplesKt.to("date", topicItem.getDate())));
                // This event fires inside the action, before database.transaction returns to
                // insert.
                TopicDao.this.getInsertedIds().emit(Long.valueOf(topicItem.getId()));
            }

            @Override
            public Unit invoke(SQLiteDatabase db) {
                insertRow(db);
                return Unit.INSTANCE;
            }
        }

        this.database.transaction(new InsertTopicAction());
    }

    public final void update(TopicItem topicItem) {
        Intrinsics.checkNotNullParameter(topicItem, "bean");
        // update needs a stored id, so -1 throws here.
        if (!(topicItem.getId() >= 0)) {
            throw new IllegalArgumentException("Illegal topic ID");
        }
        this.database.transaction(new UpdateTopicAction(topicItem));
        // The event fires after transaction returns, and the row count from the action is not
        // checked.
        this.updatedIds.emit(Long.valueOf(topicItem.getId()));
    }

    /**
     * Holds the TopicDao instance source, and is constructed with TopicDaoFactory.INSTANCE as the
     * function that creates a TopicDao from a Context.
     */
    public static final class Companion extends SingletonHolder<TopicDao, Context> {
        private Companion() {
            super(TopicDaoFactory.INSTANCE);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
