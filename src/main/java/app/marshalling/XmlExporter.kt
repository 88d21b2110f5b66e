/*
 * Writes every stored person, with their topics, parameters and data records, to a UTF-8 XML
 * document at a content Uri. export runs on an IO coroutine and opens the stream. It writes the
 * healthcard root and a builder element, then writePeople descends through writeTopics,
 * writeParams and writeData. Each of these fetches the ids for its parent and emits nested
 * elements, so the XML nesting follows the call nesting. Records whose lookup returns null are
 * skipped, and the result is reported through the callback on the main thread as a localized OK or
 * KO string.
 */
package app.marshalling

import android.content.Context
import android.net.Uri
import android.util.Xml
import app.cache.store.dataStore
import app.cache.store.paramStore
import app.cache.store.TopicDaoKt.getTopicDao
import app.cache.store.UserDaoKt.getUserDao
import com.valsara.healthcard.R
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlSerializer

/**
 * Holds no state; each call gets its stores from the Context passed in.
 */
object XmlExporter {

    /**
     * Emits one data element per record of the parameter, with value and date written as toString
     * text, so the date appears as its raw Long number.
     */
    private fun writeData(context: Context, serializer: XmlSerializer, paramId: Long) {
        val dao = dataStore(context)

        for (id in dao.getIdsByParam(paramId)) {
            val data = dao.getById(id)
            if (data == null)
                continue
            serializer.startTag(null, "data")
            serializer.startTag(null, "value")
            serializer.text(data.value.toString())
            serializer.endTag(null, "value")
            serializer.startTag(null, "date")
            serializer.text(data.date.toString())
            serializer.endTag(null, "date")
            serializer.endTag(null, "data")
        }
    }

    private fun writeParams(context: Context, serializer: XmlSerializer, topicId: Long) {
        val params = paramStore(context)

        for (id in params.getIdsByTopic(topicId)) {
            val param = params.getById(id)
            if (param == null)
                continue
            serializer.startTag(null, "param")
            serializer.attribute(null, "name", param.name)
            serializer.startTag(null, "type")
            serializer.text(param.type.toString())
            serializer.endTag(null, "type")
            serializer.startTag(null, "decor")
            serializer.text(param.index.toString())
            serializer.endTag(null, "decor")
            // Data elements nest inside param after type and decor, so writeData has to run before
            // the param end tag is written.
            writeData(context, serializer, id)
            serializer.endTag(null, "param")
        }
    }

    private fun writeTopics(context: Context, serializer: XmlSerializer, userId: Long) {
        val topicDao = getTopicDao(context)
        val topicIds = topicDao.getIdsByUser(userId)
        for (id in topicIds) {
            val topic = topicDao.getById(id)
            if (topic == null)
                continue
            serializer.startTag(null, "topic")
            serializer.attribute(null, "name", topic.name)
            // A date of 0 counts as unset, and the date element is then left out entirely.
            if (topic.date != 0L) {
                serializer.startTag(null, "date")
                serializer.text(topic.date.toString())
                serializer.endTag(null, "date")
            }
            writeParams(context, serializer, id)
            serializer.endTag(null, "topic")
        }
    }

    private fun writePeople(context: Context, serializer: XmlSerializer) {
        val userDao = getUserDao(context)
        val userIds = userDao.getAllIds()
        for (id in userIds) {
            val people = userDao.getById(id)
            if (people == null)
                continue
            serializer.startTag(null, "people")
            serializer.attribute(null, "first", people.firstName)
            serializer.attribute(null, "last", people.lastName)
            serializer.attribute(null, "sex", people.sex.toString())
            // A birthDay of 0 counts as unset, so no birthday element is written for it.
            if (people.birthDay != 0L) {
                serializer.startTag(null, "birthday")
                serializer.text(people.birthDay.toString())
                serializer.endTag(null, "birthday")
            }
            // Zero weight and size are left out.
            if (people.weight != 0.0) {
                serializer.startTag(null, "weight")
                serializer.text(people.weight.toString())
                serializer.endTag(null, "weight")
            }
            if (people.size != 0) {
                serializer.startTag(null, "size")
                serializer.text(people.size.toString())
                serializer.endTag(null, "size")
            }
            // Topics follow the optional birthday, weight and size elements inside the people
            // element.
            writeTopics(context, serializer, id)
            serializer.endTag(null, "people")
        }
    }

    fun export(appContext: Context, uri: Uri, onExportU: (text: String) -> Unit) {
        // This runs detached on GlobalScope with the IO dispatcher, so export returns at once and
        // the work is not tied to any screen's lifetime; the result arrives only through
        // onExportU.
        GlobalScope.launch(Dispatchers.IO) {

            try {
                val target: OutputStream? = appContext.contentResolver.openOutputStream(uri)
                // openOutputStream can return null; throwing here sends that case to the catch
                // below, so the caller gets the KO message instead of a crash.
                if (target == null) {
                    throw (IllegalArgumentException(
                        appContext.getString(
                            R.string.FailCreateExport
                        )
                    ))
                }
                val osWriter = OutputStreamWriter(target, "UTF-8")
                val buffWriter = BufferedWriter(osWriter, 8192)
                // use closes the buffered writer, and with it the OutputStreamWriter and the
                // stream, whether writing finishes or throws; the buffer is flushed on close.
                buffWriter.use { outWriter ->
                    // The file is open

                    val xmlWriter = Xml.newSerializer()
                    xmlWriter.setOutput(outWriter)
                    // Declares UTF-8 to match the OutputStreamWriter encoding, and marks the
                    // document standalone.
                    xmlWriter.startDocument("UTF-8", true)
                    xmlWriter.startTag(null, "healthcard")
                    xmlWriter.attribute(null, "version", "1")
                    xmlWriter.startTag(null, "builder")
                    xmlWriter.text("Android Health Card by Alex Sample")
                    xmlWriter.endTag(null, "builder")
                    writePeople(appContext, xmlWriter)
                    xmlWriter.endTag(null, "healthcard")
                    xmlWriter.endDocument()
                }

                // OK is sent only after use has closed the file, so an error while flushing on
                // close reaches the catch instead.
                withContext(Dispatchers.Main) {
                    onExportU(appContext.getString(R.string.ExportOK))
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onExportU(appContext.getString(R.string.ExportKO))
                }
            }
        }
    }
}
