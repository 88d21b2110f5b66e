/*
 * Reads, finds or creates, inserts, updates and deletes rows of the users table through function
 * objects run by database.transaction, and reports changed ids on three EventEmitters. Instances
 * come from Companion, a SingletonHolder given UserDaoFactory, normally through
 * UserDaoKt.getUserDao. A negative id marks an unsaved user, so insert requires one and update
 * rejects it. Deleting a user first deletes each of that user's topics through topicDao, which
 * also clears their parameters, and only then removes the user row.
 */
package app.cache.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.common.event.EventEmitter;
import app.common.util.SingletonHolder;
import app.model.bean.UserItem;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.jetbrains.anko.db.SelectQueryBuilder;

public final class UserDao {
    public static final Companion Companion = new Companion(null);
    private final HealthCardDatabase database;
    /**
     * Gets each user id passed to delete, after the user's topics and row delete have run.
     */
    private final EventEmitter<Long> deletedIds;
    /**
     * Gets the id insert assigned, from inside the insert action.
     */
    private final EventEmitter<Long> insertedIds;
    /**
     * Obtained through getTopicDao with the same context, and used only by delete to remove the
     * user's topics first.
     */
    private final TopicDao topicDao;
    /**
     * Gets the id of each user passed to update, after its update action has run.
     */
    private final EventEmitter<Long> updatedIds;

    private UserDao(Context context) {
        this.database = DatabaseKt.getDatabase(context);
        this.topicDao = TopicDaoKt.getTopicDao(context);
        this.insertedIds = new EventEmitter<>();
        this.updatedIds = new EventEmitter<>();
        this.deletedIds = new EventEmitter<>();
    }

    // Instantiated through Companion object
    public UserDao(Context context, DefaultConstructorMarker marker) {
        // The marker is ignored, and the constructor only delegates so that UserDaoFactory can
        // create instances.
        this(context);
    }

    public final void insert(UserItem userItem) {
        Intrinsics.checkNotNullParameter(userItem, "bean");
        // Only unsaved users may be inserted, so any id of 0 or more throws.
        if (!(userItem.getId() < 0)) {
            throw new IllegalArgumentException("Illegal user ID");
        }
        final class InsertUserAction extends Lambda<Unit> implements Function1<SQLiteDatabase, Unit> {
            InsertUserAction() {
                super(1);
            }

            public final void insertRow(SQLiteDatabase db) {
                Intrinsics.checkNotNullParameter(db, "$receiver");
                // All seven user columns are written, and setId stores the id the insert helper
                // returns, so the caller's item carries it afterwards.
                userItem.setId(app.cache.store.DatabaseKt.insert(db, "users", TuplesKt.to("last_name", userItem.getLastName()), TuplesKt.to("first_name", userItem.getFirstName()), TuplesKt.to("birth_date", Long.valueOf(userItem.getBirthDay())), TuplesKt.to("sex", Integer.valueOf(userItem.getSex())), TuplesKt.to("weight", Double.valueOf(userItem.getWeight())), TuplesKt.to("size", Integer.valueOf(userItem.getSize())), TuplesKt.to("comment", userItem.getComment())));
                // This event fires inside the action, before database.transaction returns to
                // insert.
                UserDao.this.getInsertedIds().emit(Long.valueOf(userItem.getId()));
            }

            @Override
            public Unit invoke(SQLiteDatabase db) {
                insertRow(db);
                return Unit.INSTANCE;
            }
        }

        this.database.transaction(new InsertUserAction());
    }

    public final void delete(long id) {
        // Topics are removed first, each with its own TopicDao.deletedIds event, then the user
        // row, then this id is emitted. If topic deletion throws, the user row is left in place
        // and no user event fires.
        this.topicDao.deleteByUser(id);
        this.database.transaction(new DeleteUserRowsAction(id));
        this.deletedIds.emit(Long.valueOf(id));
    }

    /**
     * Returns null when no user has this id.
     */
    public final UserItem getById(long id) {
        return this.database.transaction(new SelectUserById(id));
    }

    public final UserItem findOrCreate(String firstName, String lastName, int sex) {
        Intrinsics.checkNotNullParameter(firstName, "firstName");
        Intrinsics.checkNotNullParameter(lastName, "lastName");
        // A user matches only on an exact first name, last name and sex, so the same names with a
        // different sex count as another user.
        final class FindOrCreateUserAction extends Lambda<UserItem> implements Function1<SQLiteDatabase, UserItem> {
            FindOrCreateUserAction() {
                super(1);
            }

            @Override
            public final UserItem invoke(SQLiteDatabase db) {
                UserItem userItem;
                Intrinsics.checkNotNullParameter(db, "$receiver");
                SelectQueryBuilder query = app.cache.store.DatabaseKt.select(db, "users", "user_id");
                query.whereArgs("first_name = {first} and last_name = {last} and sex = {sex}", TuplesKt.to("first", firstName), TuplesKt.to("last", lastName), TuplesKt.to("sex", Integer.valueOf(sex)));
                // UserIdReader returns -1 when nothing matches. When several users match, only the
                // first row's id is used.
                long userId = query.exec(UserIdReader.INSTANCE);
                if (userId >= 0) {
                    userItem = UserDao.this.getById(userId);
                    // The id was just read from users, so getById should find it, and a null here
                    // throws.
                    Intrinsics.checkNotNull(userItem);
                } else {
                    // No matching user yet: create it
                    userItem = new UserItem(-1, firstName, lastName, 0, sex, 0.0, 0, "");
                    // insert writes the new id into userItem. The new user keeps birth date 0,
                    // weight 0.0, size 0 and an empty comment.
                    UserDao.this.insert(userItem);
                }
                return userItem;
            }
        }

        return this.database.transaction(new FindOrCreateUserAction());
    }

    public final Long[] getAllIds() {
        // Returns the ids ordered by first name and then last name, as SelectAllUserIds sorts
        // them.
        return this.database.transaction(SelectAllUserIds.INSTANCE);
    }

    public final EventEmitter<Long> getDeletedIds() {
        return this.deletedIds;
    }

    public final EventEmitter<Long> getInsertedIds() {
        return this.insertedIds;
    }

    public final EventEmitter<Long> getUpdatedIds() {
        return this.updatedIds;
    }

    public final void update(UserItem userItem) {
        Intrinsics.checkNotNullParameter(userItem, "bean");
        // update needs a stored id, so -1 throws.
        if (!(userItem.getId() >= 0)) {
            throw new IllegalArgumentException("Illegal user ID");
        }
        this.database.transaction(new UpdateUserAction(userItem));
        // Emitted after transaction returns, and the updated row count is not checked.
        this.updatedIds.emit(Long.valueOf(userItem.getId()));
    }

    /**
     * Holds the UserDao instance source, and is constructed with UserDaoFactory.INSTANCE as the
     * function that creates a UserDao from a Context.
     */
    public static final class Companion extends SingletonHolder<UserDao, Context> {
        private Companion() {
            super(UserDaoFactory.INSTANCE);
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
