// Stand-in for Anko SQLite (org.jetbrains.anko.db, Database.kt): the open helper with nesting
// `use`, the table and index creation and the select/insert/update/delete helpers the app's
// stores call. Java reaches the top-level functions as DatabaseKt.createTable(db, ...) and so on.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the database on the outermost `use` and closes it when that call returns; nested calls,
 * from any thread, share the open database.
 */
abstract class ManagedSQLiteOpenHelper(
    context: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {
    private var openCount = 0
    private var database: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        openCount++
        return database ?: writableDatabase.also { database = it }
    }

    @Synchronized
    private fun closeDatabase() {
        if (--openCount == 0) {
            database?.close()
            database = null
        }
    }
}

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS " else ""
    val columnsText = columns.joinToString { "${it.first} ${it.second.sql}" }
    execSQL("CREATE TABLE $ifNotExistsText$tableName ($columnsText)")
}

fun SQLiteDatabase.createIndex(
    indexName: String,
    tableName: String,
    unique: Boolean,
    ifNotExists: Boolean,
    vararg columns: String
) {
    val uniqueText = if (unique) "UNIQUE " else ""
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE ${uniqueText}INDEX $ifNotExistsText$indexName ON $tableName (${columns.joinToString()})")
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) =
    UpdateQueryBuilder(this, tableName, values.toContentValues())

fun SQLiteDatabase.delete(tableName: String, whereClause: String, vararg args: Pair<String, Any>): Int {
    val (where, whereArgs) = bindArguments(whereClause, args)
    return delete(tableName, where, whereArgs)
}

/**
 * Turns each `{name}` in [whereClause] into a `?` and returns the values to bind, in that order.
 */
internal fun bindArguments(whereClause: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val values = args.toMap()
    val bound = ArrayList<String>()
    val where = Regex("\\{([^{}]+)\\}").replace(whereClause) { match ->
        val name = match.groupValues[1]
        bound.add((values[name] ?: throw IllegalArgumentException("No value for {$name}")).toString())
        "?"
    }
    return where to bound.toTypedArray()
}

private fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().also { values ->
    for ((column, value) in this) {
        when (value) {
            null -> values.putNull(column)
            is String -> values.put(column, value)
            is Long -> values.put(column, value)
            is Int -> values.put(column, value)
            is Double -> values.put(column, value)
            else -> throw IllegalArgumentException("Unsupported value for $column: ${value.javaClass.name}")
        }
    }
}
