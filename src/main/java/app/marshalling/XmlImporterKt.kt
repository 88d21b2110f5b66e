/*
 * Reads one data element from a pull parser and stores it for the given parameter. Tag-name
 * handlers fill value and date, unknown children are skipped, and the record is added on the main
 * thread.
 */
package app.marshalling

import android.content.Context
import app.cache.store.dataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.marshalling.XmlReaderKt.readDouble
import app.marshalling.XmlReaderKt.readInt
import app.marshalling.XmlReaderKt.readLong
import app.marshalling.XmlReaderKt.requireStart
import app.marshalling.XmlReaderKt.skip
import org.xmlpull.v1.XmlPullParser

suspend fun loadData(
    context: Context,
    parser: XmlPullParser,
    paramId: Long
) {
    var value: Double = 0.0
    var date: Long = 0L

    val jobs: MutableList<Pair<String?, suspend () -> Unit>> = mutableListOf(
        "value" to { value = readDouble(parser, "value") },
        "date" to { date = readLong(parser, "date") }
    )

    requireStart(parser, "data")
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.eventType != XmlPullParser.START_TAG) continue
        val name = parser.name
        // A null key would match any tag. Both entries have names, so matching is by tag name, and
        // a repeated tag overwrites the earlier value.
        val jobOrNull = jobs.firstOrNull { it.first == name || it.first == null }

        if (jobOrNull != null) {
            jobOrNull.second.invoke()
        } else {
            skip(parser)
        }
    }
    // Missing children leave value at 0.0 and date at 0.
    withContext(Dispatchers.Main) { dataStore(context).add(value, date, paramId) }
}
