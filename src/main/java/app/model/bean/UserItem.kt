/*
 * Holds a person's profile, with users sorted by first name and then by last name, while equality
 * and hashing use only id.
 */
package app.model.bean

import com.valsara.healthcard.R

import java.text.DateFormat
import java.util.Date

class UserItem(var id: Long, var firstName: String, var lastName: String, var birthDay: Long, var sex: Int, var weight : Double, var size: Int, val comment: String) : Comparable<UserItem> {

    override fun compareTo(other: UserItem): Int {
        // Example: Ann Lee sorts before Bob Adams because the first names decide, and last names
        // only break ties between equal first names.
        return if ( firstName.compareTo(other.firstName) < 0 ) -1 else if ( firstName.compareTo(other.firstName) > 0) 1 else lastName.compareTo(other.lastName)
    }

    val birthDayText :String get(){
        // A birthDay of 0 means unset and gives an empty string.
        return if ( birthDay != 0L) DateFormat.getDateInstance().format(Date(birthDay)) else  ""
    }

    val sexIcon : Int
        get() {
            // sex 0, 1 and 2 map to the unknown, man and woman icons; any other value throws
            // ArrayIndexOutOfBoundsException.
            return sexIcons[sex]
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as UserItem
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        private val sexIcons = arrayOf(R.drawable.ic_sex_unknown,R.drawable.ic_sex_man,R.drawable.ic_sex_woman)
    }
}
