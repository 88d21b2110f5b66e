// Stand-in for Anko SQLite's column types (org.jetbrains.anko.db, sqlTypes.kt): only the types
// and modifiers HealthCardDatabase uses. Java reaches them as SqlTypesKt.getINTEGER() and so on.
package org.jetbrains.anko.db

/**
 * A column type as written in CREATE TABLE, for example "INTEGER PRIMARY KEY".
 */
class SqlType internal constructor(internal val sql: String) {
    operator fun plus(modifier: SqlTypeModifier): SqlType = SqlType("$sql ${modifier.sql}")
}

class SqlTypeModifier internal constructor(internal val sql: String)

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val REAL = SqlType("REAL")

val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val AUTOINCREMENT = SqlTypeModifier("AUTOINCREMENT")
val NOT_NULL = SqlTypeModifier("NOT NULL")
