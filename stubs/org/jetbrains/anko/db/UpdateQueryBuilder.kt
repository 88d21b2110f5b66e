// Stand-in for Anko SQLite's UpdateQueryBuilder (org.jetbrains.anko.db): the where clause takes
// `{name}` placeholders whose values are bound as SQL parameters.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

class UpdateQueryBuilder internal constructor(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: ContentValues
) {
    private var where: String? = null
    private var whereArgs: Array<String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        val (where, whereArgs) = bindArguments(select, args)
        this.where = where
        this.whereArgs = whereArgs
        return this
    }

    /**
     * Returns the number of rows changed.
     */
    fun exec(): Int = db.update(tableName, values, where, whereArgs)
}
