/*
 * Imports a health card XML document into the local stores by walking it with a pull parser. The
 * walk runs in a coroutine. It descends from the healthcard root into people, then topic, then
 * param elements, and each level finds or creates its record before reading children. Every store
 * call switches to the main dispatcher. Each record is written back once its element's end tag is
 * reached, so child records are saved before their parent's update.
 */
package app.marshalling

import android.content.Context
import android.net.Uri
import android.util.Xml
import app.cache.store.paramStore
import app.cache.store.TopicDaoKt.getTopicDao
import app.cache.store.UserDaoKt.getUserDao
import com.valsara.healthcard.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.marshalling.XmlReaderKt.readDouble
import app.marshalling.XmlReaderKt.readInt
import app.marshalling.XmlReaderKt.readLong
import app.marshalling.XmlReaderKt.requireStart
import app.marshalling.XmlReaderKt.skip
import org.xmlpull.v1.XmlPullParser

object XmlImporter {
    // Reads a health card XML document from [uri] and reports the outcome through [onImportU].
    fun importXml(appContext:Context, uri:Uri, onImportU:(String) -> Unit) {
        // The parser is created on the caller's thread and then used only inside the launched
        // coroutine.
        val parser = Xml.newPullParser()
        // No dispatcher is given, so parsing runs on Dispatchers.Default and the call returns at
        // once.
        GlobalScope.launch {
            try {
                // The elvis branch fires only when openInputStream returns null, because the use
                // block ends with a loop and yields Unit rather than null.
                appContext.contentResolver.openInputStream(uri)?.buffered()?.use { iStream ->
                    parser.setInput(iStream, null)
                    parser.nextTag()
                    requireStart(parser, "healthcard")
                    // only format version 1 is supported
                    val version = parser.getAttributeValue(null, "version") ?: "1"
                    if (version != "1")
                        throw IllegalArgumentException(
                            String.format(
                                appContext.getString(R.string.IllegalVersion),
                                version
                            )
                        )
                    requireStart(parser, "healthcard")
                    // The loop stops at the first END_TAG that next() returns, so it reaches the
                    // root's own end tag only if each handler consumes its whole child element.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.eventType == XmlPullParser.START_TAG) {
                            when (parser.name) {
                                "people" -> loadUser(appContext, parser)
                                else -> skip(parser)
                            }
                        }
                    }
                } ?:
                    throw IllegalArgumentException(appContext.getString(R.string.FailOpenFile))
                withContext(Dispatchers.Main) {
                    onImportU(appContext.getString(R.string.ImportOK))
                }
            }
            catch(exc :Exception) {
                withContext(Dispatchers.Main) {
                    onImportU("Import fail: ${exc.message}")
                }
            }
        }
    }
    private suspend fun loadUser(context:Context, parser:XmlPullParser) {
        // Missing names become "??". A non-numeric sex such as "F" fails toIntOrNull and becomes
        // 0.
        val first = parser.getAttributeValue(null, "first") ?: "??"
        val last = parser.getAttributeValue(null, "last") ?: "??"
        val sex = parser.getAttributeValue(null, "sex")?.toIntOrNull() ?: 0
        val user = withContext(Dispatchers.Main) {
            getUserDao(context).findOrCreate(first, last, sex)
        }
        requireStart(parser, "people")
        // Fields are overwritten only when their child element is present, so absent elements keep
        // the stored values.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "birthday" -> user.birthDay = readLong(parser, "birthday")
                    "weight" -> user.weight = readDouble(parser, "weight")
                    "size" -> user.size = readInt(parser, "size")
                    "topic" -> loadTopic(context, parser, user.id)
                    else -> skip(parser)
                }
            }
        }
        withContext(Dispatchers.Main) {
            getUserDao(context).update(user)
        }
    }
    private suspend fun loadTopic(context:Context, parser:XmlPullParser, userId:Long) {
        // A topic without a name attribute falls back to the NoName string, so several unnamed
        // topics resolve to the same name.
        val name = parser.getAttributeValue(null, "name") ?: context.getString(R.string.NoName)
        val topic = withContext(Dispatchers.Main){
           getTopicDao(context).findOrCreate(name, userId)
        }
        requireStart(parser, "topic")
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "date" -> topic.date = readLong(parser, "date")
                    "param" -> loadParam(context, parser, topic.id)
                    else -> skip(parser)
                }
            }
        }
        withContext(Dispatchers.Main){
            getTopicDao(context).update(topic)
        }
    }
    /**
     * Parameters are found or created by name within the topic. Their type and decor values are
     * set from child elements and written back after the param end tag.
     */
    private suspend fun loadParam(context:Context, parser:XmlPullParser, topicId:Long) {
        val name = parser.getAttributeValue(null, "name") ?: context.getString(R.string.NoName)
        val param = withContext(Dispatchers.Main) {
           paramStore(context).getOrCreate(name, topicId)
        }
        requireStart(parser, "param")
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "type" -> param.type = readInt(parser, "type")
                    "decor" -> param.index = readInt(parser, "decor")
                    "data" -> loadData(context, parser, param.id)
                    else -> skip(parser)
                }
            }
        }
        // The update runs after any data children have been handled with param.id.
        withContext(Dispatchers.Main) {
            paramStore(context).update(param)
        }
    }
}
