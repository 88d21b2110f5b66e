/*
 * Runs export and import through UserActivity as a user would, under Robolectric with native
 * graphics. The test fills the stores, exports through the drawer, the hint dialog and a simulated
 * document picker, deletes every person, imports the file and compares a text dump of all records
 * before and after. The dump is written without ids, so the records count as equal even though
 * import assigns new ids. pick and answer replay the dialog click and the activity-result round
 * trip; a second test checks the failure toast when the pick is cancelled.
 */
package com.valsara.healthcard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.cache.store.TopicDaoKt.getTopicDao
import app.cache.store.UserDaoKt.getUserDao
import app.cache.store.dataStore
import app.cache.store.paramStore
import com.google.android.material.navigation.NavigationView
import com.valsara.healthcard.activity.user.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Every stored record as text, without ids: people, their topics, parameters and values. */
fun storedRecords(ctx: Context): String = buildString {
    // The dump nests by indent, one space per level, so a value filed under the wrong parameter or
    // topic changes the text.
    for (uid in getUserDao(ctx).getAllIds()) {
        val u = getUserDao(ctx).getById(uid)!!
        append("${u.firstName} ${u.lastName} ${u.sex} ${u.birthDay} ${u.weight} ${u.size}\n")
        for (tid in getTopicDao(ctx).getIdsByUser(uid)) {
            val t = getTopicDao(ctx).getById(tid)!!
            append(" ${t.name} ${t.date}\n")
            for (pid in paramStore(ctx).getIdsByTopic(tid)) {
                val p = paramStore(ctx).getById(pid)!!
                append("  ${p.name} ${p.type} ${p.index}\n")
                // Values follow getIdsByParam order, which is by date, so the dump is stable
                // between runs.
                for (did in dataStore(ctx).getIdsByParam(pid)) dataStore(ctx).getById(did)!!.let { append("   ${it.value} ${it.date}\n") }
            }
        }
    }
}

/**
 * Export and import as a user runs them: drawer item, hint dialog, Continue, the document picker's
 * result handed back as the platform does, then the toast on resume.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportImportTest {
    /**
     * A getter rather than a stored field, so each use reads the application of the running test.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<UserActivity>

    @After
    fun tearDown() = resetSingletons()

    @Before
    fun setUp() {
        resetSingletons()
        controller = Robolectric.buildActivity(UserActivity::class.java).setup()
    }

    /**
     * Searches the view tree depth first for a visible Button with exactly this text, or returns
     * null.
     */
    private fun button(v: View, text: String): Button? = when {
        v is Button && v.text == text && v.visibility == View.VISIBLE -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { button(v.getChildAt(it), text) }
        else -> null
    }

    /** Drawer → item → Continue in the hint dialog; returns the picker intent it started. */
    private fun pick(item: Int, action: String, shot: String): Intent {
        val activity = controller.get()
        // Runs the drawer item as if it had been tapped, without opening the drawer.
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        val hint = Screens.dialog()
        Screens.save(hint, shot)
        button(hint.window!!.decorView, ctx.getString(R.string.Continue))!!.performClick()
        // Continue must start an activity for result; its intent is the picker request checked
        // here.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(action, picker.action)
        return picker
    }

    /** The picker answers, then the screen comes back to the front; returns the toast shown. */
    private fun answer(picker: Intent, result: Int, file: File?): String {
        ShadowToast.reset()
        // Pausing and stopping first replays how a result arrives while the picker covers the
        // screen; the toast is read after resume.
        controller.pause().stop()
        // A null file gives no data intent, as a cancelled pick returns.
        shadowOf(controller.get()).receiveResult(picker, result, file?.let { Intent().setData(Uri.fromFile(it)) })
        controller.restart().resume()
        // The latest toast text is null until one is shown, so the wait ends only once a toast
        // appears.
        return Screens.waitFor { ShadowToast.getTextOfLatestToast() }
    }

    @Test
    fun exportThenImportGivesBackTheSameRecords() {
        val ann = getUserDao(ctx).findOrCreate("Ann", "Lee", 2)
        // Fixed epoch milliseconds let the exported XML be matched literally below.
        ann.birthDay = 315532800000; ann.weight = 61.5; ann.size = 168
        getUserDao(ctx).update(ann)
        val cure = getTopicDao(ctx).findOrCreate("Cure", ann.id)
        cure.date = 1600000000000; getTopicDao(ctx).update(cure)
        val pulse = paramStore(ctx).getOrCreate("Pulse", cure.id)
        val pill = paramStore(ctx).getOrCreate("Pill", cure.id)
        // Pill becomes an event with decoration 3, so its export must carry type 1 and decor 3.
        pill.type = 1; pill.index = 3; paramStore(ctx).update(pill)
        dataStore(ctx).add(72.0, 1600000001000, pulse.id)
        dataStore(ctx).add(80.5, 1600000002000, pulse.id)
        dataStore(ctx).add(1.0, 1600000003000, pill.id)
        val bob = getUserDao(ctx).findOrCreate("Bob", "Ray", 1)
        // Bob has a topic but no parameters, so an empty branch also goes through export and
        // import.
        getTopicDao(ctx).findOrCreate("Check", bob.id)
        val before = storedRecords(ctx)

        val file = File.createTempFile("export", ".xml").apply { deleteOnExit() }
        val create = pick(R.id.nav_export, Intent.ACTION_CREATE_DOCUMENT, "export-hint")
        // The suggested file name ends with the app's suffix.
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(" - HealthCard"))
        assertEquals(ctx.getString(R.string.ExportOK), answer(create, Activity.RESULT_OK, file))
        val xml = file.readText()
        // Fragments are matched as exact substrings, so attribute order and the lack of whitespace
        // between elements both matter.
        assertTrue(xml.contains("<healthcard version=\"1\"><builder>"))
        assertTrue(xml.contains("<people first=\"Ann\" last=\"Lee\" sex=\"2\"><birthday>315532800000</birthday>" +
            "<weight>61.5</weight><size>168</size><topic name=\"Cure\"><date>1600000000000</date>"))
        assertTrue(xml.contains("<param name=\"Pill\"><type>1</type><decor>3</decor><data><value>1.0</value><date>1600000003000</date></data>"))

        // One at a time, as a user deletes: each delete's reload reaches the list before the next.
        val shown = controller.get().findViewById<RecyclerView>(R.id.userList)
        // The ids are read once before the loop; each wait ends when the list's item count equals
        // the number of people still stored.
        for (id in getUserDao(ctx).getAllIds()) {
            getUserDao(ctx).delete(id)
            Screens.waitFor { shown.adapter!!.itemCount.takeIf { it == getUserDao(ctx).getAllIds().size } }
        }
        // With no people left the dump is empty, since it starts from the users.
        assertEquals("", storedRecords(ctx))
        val open = pick(R.id.nav_import, Intent.ACTION_OPEN_DOCUMENT, "import-hint")
        assertEquals(ctx.getString(R.string.ImportOK), answer(open, Activity.RESULT_OK, file))
        // Equal dumps mean import rebuilt every person, topic, parameter and value with the same
        // fields and in the same order.
        assertEquals(before, storedRecords(ctx))
        // A fresh activity checks that both imported people reach the list on screen, not only the
        // stores.
        val people = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        val list = people.findViewById<RecyclerView>(R.id.userList)
        Screens.waitFor { list.adapter!!.itemCount.takeIf { it == 2 } }
        Screens.save(people, "after-import")
    }

    @Test
    fun cancelledPickShowsFailure() {
        val create = pick(R.id.nav_export, Intent.ACTION_CREATE_DOCUMENT, "export-hint")
        // A cancelled pick without data gives the failure toast, for export and import alike.
        assertEquals(ctx.getString(R.string.ExportFail), answer(create, Activity.RESULT_CANCELED, null))
        val open = pick(R.id.nav_import, Intent.ACTION_OPEN_DOCUMENT, "import-hint")
        assertEquals(ctx.getString(R.string.ImportFail), answer(open, Activity.RESULT_CANCELED, null))
    }
}
