// Stand-in for Anko SQLite's SelectQueryBuilder and SqlOrderDirection (org.jetbrains.anko.db):
// the where clause takes `{name}` placeholders whose values are bound as SQL parameters.
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

enum class SqlOrderDirection { ASC, DESC }

class SelectQueryBuilder internal constructor(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var where: String? = null
    private var whereArgs: Array<String>? = null
    private val orderBy = ArrayList<String>()

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val (where, whereArgs) = bindArguments(select, args)
        this.where = where
        this.whereArgs = whereArgs
        return this
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orderBy.add("$value $direction")
        return this
    }

    /**
     * Runs the query, hands the cursor to [parser] and closes it afterwards.
     */
    fun <T> exec(parser: Cursor.() -> T): T {
        val order = if (orderBy.isEmpty()) null else orderBy.joinToString()
        return db.query(tableName, columns, where, whereArgs, null, null, order).use { it.parser() }
    }
}
