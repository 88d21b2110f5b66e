/*
 * Holds one numeric value with its source id and a millisecond timestamp; records sort by date,
 * but equality and hashing use only id, so two records with the same date compare as 0 yet stay
 * unequal.
 */
package app.model.bean

import java.text.DateFormat
import java.util.Date

class DataRecord(var id: Long, val sourceId: Long, var value: Double, var date : Long) : Comparable<DataRecord> {

    override fun compareTo(other: DataRecord): Int {
        return if ( date < other.date ) -1 else if ( date == other.date) 0 else 1
    }

    val dateText :String get(){
        return DateFormat.getDateInstance().format(Date(date))
    }

    val timeText :String get(){
        return DateFormat.getTimeInstance().format(Date(date))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as DataRecord
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
