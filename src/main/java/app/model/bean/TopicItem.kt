/*
 * Holds a dated topic that belongs to an owner. Topics sort by timestamp, dateText formats that
 * timestamp as a date in the default locale, and equality and hashing use only id.
 */
package app.model.bean

import java.text.DateFormat
import java.util.Date

class TopicItem(var id: Long, val ownerId: Long, var name: String, var date: Long, val comment: String) : Comparable<TopicItem> {

    override fun compareTo(other: TopicItem): Int {
        return if ( date < other.date ) -1 else if ( date == other.date) 0 else 1
    }

    val dateText :String get(){
        return DateFormat.getDateInstance().format(Date(date))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as TopicItem
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
