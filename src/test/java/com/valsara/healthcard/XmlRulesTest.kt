/*
 * Feeds XML files to XmlImporter and checks both the message it reports and what ends up stored,
 * compared as a text dump. Cases: a wrong version or root, a file broken midway, unknown elements
 * at every level, the same file twice, and fields that are empty or not numbers. One export to a
 * missing directory checks the export failure message.
 */
package com.valsara.healthcard

import android.content.Context
import android.net.Uri
import app.marshalling.XmlExporter
import app.marshalling.XmlImporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The importer's rules: versions, broken files, unknown elements, repeats, bad numbers. */
@RunWith(RobolectricTestRunner::class)
class XmlRulesTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before @After
    fun reset() = resetSingletons()

    /**
     * Each XML text gets its own temp file, removed when the JVM exits, and is passed as a file
     * Uri.
     */
    private fun file(xml: String) = File.createTempFile("import", ".xml").apply { deleteOnExit(); writeText(xml) }

    /**
     * The importer answers by callback; the wait returns the first non-null message.
     */
    private fun import(xml: String): String {
        var message: String? = null
        XmlImporter.importXml(ctx, Uri.fromFile(file(xml))) { message = it }
        return Screens.waitFor { message }
    }

    private val ann = """<people first="Ann" last="Lee" sex="2"><size>160</size><topic name="Cure"><date>7</date>
        <param name="Pulse"><type>0</type><decor>2</decor><data><value>72.5</value><date>9</date></data></param></topic></people>"""
    /**
     * The dump indents one space per level: person, topic, parameter, value.
     */
    private val annDump = "Ann Lee 2 0 0.0 160\n Cure 7\n  Pulse 0 2\n   72.5 9\n"

    @Test
    fun failuresEndInTheMessageAndKeepWhatWasRead() {
        assertEquals("Import fail: Unsupported file version: 2", import("""<healthcard version="2">$ann</healthcard>"""))
        // A different root element fails at the parser, and its message starts with the expected
        // start tag.
        assertTrue(import("""<other version="1"/>""").startsWith("Import fail: A Start tag 'healthcard'"))
        assertEquals("", storedRecords(ctx))

        // Ann is complete but Bob's topic is never closed, so the import fails after Ann has been
        // read and stored.
        val broken = import("""<healthcard version="1">$ann<people first="Bob" last="Ray" sex="1"><size>3</size><topic name="X"></people>""")
        assertTrue(broken, broken.startsWith("Import fail: "))
        // startsWith, not equals: whatever was read of Bob before the failure may follow.
        assertTrue(storedRecords(ctx).startsWith(annDump))

        var exported: String? = null
        XmlExporter.export(ctx, Uri.fromFile(File("/no/such/dir/out.xml"))) { exported = it }
        assertEquals(ctx.getString(R.string.ExportKO), Screens.waitFor { exported })
    }

    @Test
    fun unknownElementsAreSkipped() {
        // The odd element has an attribute, text and nested children, and it is put at every
        // level.
        val odd = "<note a=\"1\">x<deep><deeper/>y</deep></note>"
        assertEquals(ctx.getString(R.string.ImportOK), import("""<?xml version="1.0"?><healthcard version="1">$odd
            <people first="Ann" last="Lee" sex="2">$odd<size>160</size><topic name="Cure">$odd<date>7</date>
            <param name="Pulse">$odd<type>0</type><decor>2</decor><data>$odd<value>72.5</value><date>9</date></data></param>
            </topic></people>$odd</healthcard>"""))
        assertEquals(annDump, storedRecords(ctx))
    }

    @Test
    fun importingTwiceAddsNothing() {
        val xml = """<healthcard version="1">$ann</healthcard>"""
        // The second import still reports success but stores no duplicate.
        assertEquals(ctx.getString(R.string.ImportOK), import(xml))
        assertEquals(ctx.getString(R.string.ImportOK), import(xml))
        assertEquals(annDump, storedRecords(ctx))
    }

    @Test
    fun emptyOrNonNumericNumbersReadAsZero() {
        // Each field is spoiled a different way: a letter, an empty or self-closing element, a
        // word, a blank, a fraction where an integer is read. Each one reads as zero.
        assertEquals(ctx.getString(R.string.ImportOK), import("""<healthcard version="1">
            <people first="Ann" last="Lee" sex="x"><birthday/><weight>heavy</weight><size></size>
            <topic name="Cure"><date>soon</date><param name="Pulse"><type> </type><decor>1.5</decor>
            <data><value>lots</value><date></date></data></param></topic></people></healthcard>"""))
        assertEquals("Ann Lee 0 0 0.0 0\n Cure 0\n  Pulse 0 0\n   0.0 0\n", storedRecords(ctx))
    }
}
