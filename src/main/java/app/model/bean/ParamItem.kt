/*
 * Describes an owner's named parameter, where type 0 marks a measure and type 1 an event, and
 * index chooses an entry from one of the fixed six-entry resource tables. Items sort by name,
 * while equality and hashing use only id.
 */
package app.model.bean

import com.valsara.healthcard.R

class ParamItem(var id: Long, val ownerId: Long, var name: String, var type : Int, var index : Int, @get:JvmName("isEnabled") var enabled : Boolean, val comment: String) : Comparable<ParamItem> {

    override fun compareTo(other: ParamItem): Int {
        return  name.compareTo(other.name)
    }

    val eventIcon : Int
        get() {
            // Valid only for events whose index is 0 to 5; any other index throws
            // ArrayIndexOutOfBoundsException.
            if ( type != 1 ) throw IllegalArgumentException("Not an event")
            return eventIcons[index]
        }

    val measureColor : Int
    get() {
        // The same index range applies here, choosing among six colour resources.
        if ( type != 0 ) throw IllegalArgumentException("Not a measure")
        return decoColors[index]
    }

    val measureIcon : Int
        get() {
            // Indexes by type, not by index: type 0 gives the measure icon, 1 the event icon, and
            // any other type throws ArrayIndexOutOfBoundsException.
            return measureIcons[type]
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ParamItem
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        private val decoColors = arrayOf(R.color.decoColor1,R.color.decoColor2,R.color.decoColor3,R.color.decoColor4,R.color.decoColor5,R.color.decoColor6)
        private val measureIcons = arrayOf(R.drawable.ic_param_measure,R.drawable.ic_param_event)
        private val eventIcons = arrayOf(R.drawable.ic_deco_emot,R.drawable.ic_deco_flame,R.drawable.ic_deco_fruit,R.drawable.ic_deco_pill,R.drawable.ic_deco_round_pill,R.drawable.ic_deco_dog)

    }
}
