/*
 * Tests the parameter rows nested in each topic row by driving the topic screen with clicks and
 * checking both the views and the stored records. ParamFixture stores a person, topic or parameter
 * directly, opens the topic screen for the topic's owner, and presses buttons in dialogs.
 * resetSingletons runs before and after each test, so each test starts with empty stores bound to
 * the current application. Rows appear only after the main looper runs, so the tests fetch them
 * through Screens.waitFor.
 */
package com.valsara.healthcard

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cache.store.TopicDaoKt.getTopicDao
import app.cache.store.UserDaoKt.getUserDao
import app.cache.store.dataStore
import com.valsara.healthcard.ParamFixture.press
import app.cache.store.paramStore
import app.model.bean.DataRecord
import app.model.bean.ParamItem
import app.model.bean.TopicItem
import app.model.bean.UserItem
import com.valsara.healthcard.activity.data.DataActivity
import com.valsara.healthcard.activity.topic.TopicActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Helpers of the parameter and value tests. */
object ParamFixture {
    /**
     * A getter rather than a stored value, so each read returns the current test's application
     * instead of one kept from an earlier test.
     */
    val ctx get() = RuntimeEnvironment.getApplication()

    /** Ann Lee with the topic "Check-up", stored directly; returns the topic. */
    fun topic(): TopicItem {
        // Id -1 marks a new item, and insert gives it its stored id, which the next line reads as
        // the topic's owner.
        val user = UserItem(-1L, "Ann", "Lee", 0L, 2, 1.7, 60, "")
        getUserDao(ctx).insert(user)
        return TopicItem(-1L, user.id, "Check-up", 1_700_000_000_000L, "").also { getTopicDao(ctx).insert(it) }
    }

    /**
     * The default argument stores a new person and topic on every call unless a topic id is given.
     * The name and enabled flag are fixed, while type and index are stored as passed.
     */
    fun param(type: Int, index: Int, topicId: Long = topic().id) =
        ParamItem(-1L, topicId, "Weight", type, index, true, "").also { paramStore(ctx).save(it) }

    /** Clicks the shown button labelled [text] in the dialog. */
    fun press(dialog: Dialog, text: String) {
        // Searches the view tree depth first and returns the first shown Button whose label
        // matches, ignoring case, so hidden buttons are skipped.
        fun find(v: View): Button? = if (v is Button && v.isShown && v.text.toString().equals(text, true)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // If no button matches, the !! makes the test fail here.
        find(dialog.window!!.decorView)!!.performClick()
        // Runs the main-looper work that the click posts, such as dismissing this dialog or
        // showing the next one.
        Screens.idleFor(10)
    }

    /** The topic screen of the topic's owner and its first topic row. */
    fun topicRow(topic: TopicItem): Pair<TopicActivity, View> {
        // setup() takes the activity through create, start and resume. The "UserId" extra chooses
        // whose topics are listed.
        val screen = Robolectric.buildActivity(TopicActivity::class.java,
            Intent().putExtra("UserId", topic.ownerId)).setup().get()
        // The list is filled after setup returns, so this waits until the first topic row exists.
        return screen to Screens.waitFor { screen.findViewById<RecyclerView>(R.id.topicList).getChildAt(0) }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParamsTest {
    /**
     * Runs both before and after, so stores left by this test never reach the next test class.
     */
    @Before @After
    fun reset() = resetSingletons()

    @Test
    fun addEditDeleteParameterFromTopicRow() {
        val topic = ParamFixture.topic()
        val (screen, row) = ParamFixture.topicRow(topic)
        val params = row.findViewById<RecyclerView>(R.id.paramList)
        val hint = row.findViewById<View>(R.id.emptyParam)
        // With no parameters, the empty hint is shown.
        assertEquals(View.VISIBLE, hint.visibility)

        row.findViewById<View>(R.id.fabParam).performClick()
        var dialog = Screens.dialog()
        // With an empty name, OK shows the GiveName toast and stores nothing. The dialog stays
        // open, so it is reused below.
        press(dialog, "OK")
        assertEquals(screen.getString(R.string.GiveName), ShadowToast.getTextOfLatestToast())
        assertEquals(0, params.childCount)
        dialog.findViewById<EditText>(R.id.name).setText("Pain")
        dialog.findViewById<RadioButton>(R.id.typeEvent).performClick()
        // These two choices come back as stored type 1 and index 2, as checked below.
        dialog.findViewById<RadioButton>(R.id.deco3).performClick()
        press(dialog, "OK")
        val item = Screens.waitFor { params.getChildAt(0) }
        Screens.save(screen, "param-row")
        assertEquals("Pain", item.findViewById<TextView>(R.id.title).text.toString())
        // Zero takes the plural form. The second test shows "1 value" for one value.
        assertEquals("0 values", item.findViewById<TextView>(R.id.count).text.toString())
        assertEquals(View.GONE, hint.visibility)
        // single() fails if no parameter or more than one was stored for the topic.
        val id = paramStore(screen).getIdsByTopic(topic.id).single()
        val stored = paramStore(screen).getById(id)!!
        assertEquals(listOf("Pain", 1, 2, true), listOf(stored.name, stored.type, stored.index, stored.enabled))

        item.performLongClick()
        dialog = Screens.dialog()
        assertEquals("Pain", dialog.findViewById<EditText>(R.id.name).text.toString())
        // The editor opens prefilled, and its radio buttons mirror the stored type 1 and index 2.
        assertEquals(listOf(false, true, true), listOf(R.id.typeMeasure, R.id.typeEvent, R.id.deco3)
            .map { dialog.findViewById<RadioButton>(it).isChecked })
        dialog.findViewById<EditText>(R.id.name).setText("Weight")
        dialog.findViewById<RadioButton>(R.id.typeMeasure).performClick()
        press(dialog, "OK")
        Screens.waitFor { params.getChildAt(0).findViewById<TextView>(R.id.title).text.takeIf { it == "Weight" } }
        // Switching to typeMeasure stores type 0 and leaves index 2 unchanged.
        assertEquals(listOf(0, 2), paramStore(screen).getById(id)!!.let { listOf(it.type, it.index) })

        // A value is stored under the parameter, so the delete below must remove it too.
        dataStore(screen).save(DataRecord(-1L, id, 80.0, 5L))
        params.getChildAt(0).performLongClick()
        press(Screens.dialog(), "Delete")
        // Delete only asks for confirmation, and Cancel leaves the parameter stored.
        press(Screens.dialog(), "Cancel")
        assertEquals("Weight", paramStore(screen).getById(id)?.name)
        params.getChildAt(0).performLongClick()
        press(Screens.dialog(), "Delete")
        press(Screens.dialog(), "OK")
        // The row is removed after the delete completes, so this waits for the list to empty.
        Screens.waitFor { params.takeIf { it.childCount == 0 } }
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(null, paramStore(screen).getById(id))
        assertEquals(0, dataStore(screen).countByParam(id))
    }

    @Test
    fun drawCheckboxIsStoredAndTapOpensValues() {
        // Stores a measure-type parameter with index 0 and drawing enabled, under a new person and
        // topic.
        val param = ParamFixture.param(0, 0)
        dataStore(ParamFixture.ctx).save(DataRecord(-1L, param.id, 70.0, 1L))
        val (screen, row) = ParamFixture.topicRow(getTopicDao(ParamFixture.ctx).getById(param.ownerId)!!)
        val params = row.findViewById<RecyclerView>(R.id.paramList)
        // Reads the row again on each call, because the row view may be rebound after a change.
        val count = { params.getChildAt(0).findViewById<TextView>(R.id.count).text.toString() }
        assertEquals("1 value", count())

        params.getChildAt(0).findViewById<CheckBox>(R.id.chkDraw).performClick()
        // The checkbox click stores enabled = false at once, with no waiting.
        assertFalse(paramStore(screen).getById(param.id)!!.enabled)
        Screens.idleFor(10)
        // After idling, the rebound row still shows the box unchecked.
        assertFalse(params.getChildAt(0).findViewById<CheckBox>(R.id.chkDraw).isChecked)


        params.getChildAt(0).performClick()
        // Robolectric records the started intent instead of launching it, so its target and
        // ParamId extra can be checked.
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(DataActivity::class.java.name, next.component!!.className)
        assertEquals(param.id, next.getLongExtra("ParamId", -1))
    }
}
