/*
 * Tests the person list, the topic list and the store rules behind them. The top-level helpers
 * store records directly, wait for and lay out RecyclerView rows, read text from rows and dialogs,
 * press dialog buttons found by string resource, and set dates through the DatePickerDialog.
 * PeopleTest drives UserActivity. TopicsTest drives TopicActivity, reached from a person row or by
 * an intent. StoreRulesTest calls the DAOs and stores with no screen. Every class resets
 * singletons before and after each test, so stores start empty for the current application.
 */
package com.valsara.healthcard

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import app.cache.store.TopicDaoKt.getTopicDao
import app.cache.store.UserDaoKt.getUserDao
import app.cache.store.dataStore
import app.cache.store.paramStore
import app.model.bean.ParamItem
import app.model.bean.TopicItem
import app.model.bean.UserItem
import com.valsara.healthcard.activity.topic.TopicActivity
import com.valsara.healthcard.activity.user.UserActivity
import java.text.DateFormat
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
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


/**
 * A getter, so each read returns the application of the running test.
 */
private val ctx get() = RuntimeEnvironment.getApplication()

/**
 * Sex defaults to 1. Birthday, weight and size are stored as zero, which the edit test reads back
 * as "0.0" for weight.
 */
private fun person(first: String, last: String, sex: Int = 1) =
    UserItem(-1, first, last, 0, sex, 0.0, 0, "").also { getUserDao(ctx).insert(it) }

/** Stores a topic of [userId] with one parameter holding one value; returns the three ids. */
private fun topicWithValue(userId: Long, name: String, date: Long): LongArray {
    val topic = TopicItem(-1, userId, name, date, "").also { getTopicDao(ctx).insert(it) }
    val param = ParamItem(-1, topic.id, "Pulse of $name", 0, 0, true, "").also { paramStore(ctx).save(it) }
    // add returns no id, so the next line reads it back. single() assumes this parameter holds
    // only this one value.
    dataStore(ctx).add(72.0, date, param.id)
    // The order is topic, parameter, value. Callers destructure it, or index it with [0], [1] and
    // [2].
    return longArrayOf(topic.id, param.id, dataStore(ctx).getIdsByParam(param.id).single())
}

/** Waits until the list holds [count] rows, lays it out and returns the rows shown. */
private fun rows(list: RecyclerView, count: Int): List<View> {
    // Waits on the adapter's item count, not the child count, because child views exist only after
    // layout.
    Screens.waitFor { list.adapter!!.itemCount.takeIf { it == count } }
    // Runs posted adapter updates before the list is measured.
    Screens.idleFor(10)
    // A list not yet laid out has width 0, so it falls back to 480 by 800 pixels. This is the case
    // for nested lists inside rows.
    val (w, h) = if (list.width > 0) list.width to list.height else 480 to 800
    list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
    // Layout creates child views only for the items that fit the height, so the returned views are
    // the rows on screen.
    list.layout(list.left, list.top, list.left + w, list.top + h)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Searches the whole decor view of the dialog's window.
 */
private fun Dialog.text(id: Int) = window!!.decorView.text(id)

/**
 * Typed as TextView, so it fills EditText fields as well.
 */
private fun Dialog.fill(id: Int, text: String) = findViewById<TextView>(id).setText(text)

/** Clicks the dialog's button labelled [label]. */
private fun Dialog.press(label: Int) {
    // The label is looked up from a string resource and compared exactly. ParamFixture.press
    // ignores case instead.
    val wanted = context.getString(label)
    fun find(v: View): Button? = if (v is Button && v.isShown && v.text.toString() == wanted) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    find(window!!.decorView)!!.performClick()
    Screens.idleFor(10)
}

/**
 * GregorianCalendar months start at 0, so month 4 is the fifth month. The text uses the default
 * locale's date format, the same one the rows are compared against.
 */
private fun day(year: Int, month: Int, day: Int) = DateFormat.getDateInstance().format(GregorianCalendar(year, month, day).time)

/** Taps the date field [id] of [dialog] and picks the day in the date picker it opens. */
private fun pickDate(dialog: Dialog, id: Int, year: Int, month: Int, day: Int) {
    dialog.findViewById<View>(id).performClick()
    val picker = Screens.dialog() as DatePickerDialog
    // Takes the same zero-based month as day().
    picker.updateDate(year, month, day)
    // The positive button writes the picked date into the dialog's field. Idling then lets that
    // update run.
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    Screens.idleFor(10)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PeopleTest {
    @Before @After
    fun reset() = resetSingletons()

    /**
     * Joins first and last name for each shown row, in list order.
     */
    private fun names(list: RecyclerView, count: Int) =
        rows(list, count).map { it.text(R.id.firstName) + " " + it.text(R.id.lastName) }

    @Test
    fun listIsSortedFollowsChangesAndHintsWhenEmpty() {
        val screen = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.userList)
        val hint = screen.findViewById<View>(R.id.emptyList)
        // With no people stored, the hint is VISIBLE. After one person is added it becomes
        // INVISIBLE rather than GONE.
        Screens.waitFor { hint.takeIf { it.visibility == View.VISIBLE } }
        val bob = person("Bob", "Abe")
        Screens.waitFor { hint.takeIf { it.visibility == View.INVISIBLE } }
        person("Anna", "Zed")
        // Waits for the second person before the third is stored, so the order check below sees
        // all three rows.
        rows(list, 2)
        person("Anna", "Abe", 2)
        // The people were stored in the order Bob Abe, Anna Zed, Anna Abe. The list sorts them by
        // first name, then last name.
        assertEquals(listOf("Anna Abe", "Anna Zed", "Bob Abe"), names(list, 3))
        // Renaming Bob to Aaron must move his row to the top once the update is stored.
        bob.firstName = "Aaron"
        getUserDao(ctx).update(bob)
        Screens.waitFor { names(list, 3).takeIf { it[0] == "Aaron Abe" } }
        Screens.save(screen, "people-list")
        // allIds is read once before the loop. With three people, the loop waits for 2, then 1,
        // then 0 rows.
        getUserDao(ctx).allIds.forEachIndexed { i, id -> getUserDao(ctx).delete(id); rows(list, 2 - i) }
        Screens.waitFor { hint.takeIf { it.visibility == View.VISIBLE } }
    }

    @Test
    fun addPersonFromTheFab() {
        val screen = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.fab).performClick()
        val dialog = Screens.dialog()
        dialog.fill(R.id.lastName, "Smith")
        dialog.fill(R.id.firstName, "Anna")
        // Female is stored as sex 2, as checked at the end of the test.
        dialog.findViewById<View>(R.id.sexFemale).performClick()
        dialog.fill(R.id.weight, "61.5")
        dialog.fill(R.id.size, "170")
        pickDate(dialog, R.id.birthDay, 1990, 4, 17)
        dialog.press(R.string.OK)
        // A valid entry closes the dialog.
        assertTrue(!dialog.isShowing)
        val row = rows(screen.findViewById(R.id.userList), 1).single()
        assertEquals(listOf("Anna", "Smith", day(1990, 4, 17)), listOf(R.id.firstName, R.id.lastName, R.id.birthDay).map(row::text))
        val saved = getUserDao(ctx).getById(getUserDao(ctx).allIds.single())!!
        // The weight text "61.5" is stored as a Double and the size text "170" as an Int.
        assertEquals(listOf(2, 61.5, 170), listOf(saved.sex, saved.weight, saved.size))
    }

    @Test
    fun editorRefusesMissingOrNonNumericFields() {
        val screen = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.fab).performClick()
        val dialog = Screens.dialog()
        // Each refusal shows the given toast, keeps the dialog open and stores no person.
        fun refused(message: Int) {
            dialog.press(R.string.OK)
            assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast())
            assertTrue(dialog.isShowing)
            assertEquals(0, getUserDao(ctx).allIds.size)
        }
        // The fields are checked in this order: last name, first name, sex, weight, size. Each
        // step fixes one field and meets the next refusal.
        refused(R.string.GiveLastName)
        dialog.fill(R.id.lastName, "Smith")
        refused(R.string.GiveFirstName)
        dialog.fill(R.id.firstName, "Anna")
        refused(R.string.SelectSex)
        dialog.findViewById<View>(R.id.sexMale).performClick()
        dialog.fill(R.id.weight, "heavy")
        refused(R.string.IllegaleWeight)
        dialog.fill(R.id.weight, "80")
        // "1.80" is refused as a size, while "170" is accepted in the test above.
        dialog.fill(R.id.size, "1.80")
        refused(R.string.IllegalSize)
        // An empty size is accepted, and the person is stored.
        dialog.fill(R.id.size, "")
        dialog.press(R.string.OK)
        assertEquals(1, getUserDao(ctx).allIds.size)
    }

    @Test
    fun longPressEditsThenDeletesPersonWithAllTheirRecords() {
        val anna = person("Anna", "Smith", 2)
        val (topicId, paramId, dataId) = topicWithValue(anna.id, "Check-up", 1_700_000_000_000)
        val screen = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.userList)
        rows(list, 1).single().performLongClick()
        val dialog = Screens.dialog()
        // The editor shows the stored weight 0.0 as "0.0".
        assertEquals(listOf("Smith", "Anna", "0.0"), listOf(R.id.lastName, R.id.firstName, R.id.weight).map(dialog::text))
        dialog.fill(R.id.firstName, "Annie")
        dialog.press(R.string.OK)
        Screens.waitFor { rows(list, 1).single().takeIf { it.text(R.id.firstName) == "Annie" } }

        rows(list, 1).single().performLongClick()
        Screens.dialog().press(R.string.Delete)
        // Cancel on the confirmation keeps the person.
        Screens.dialog().press(R.string.Cancel)
        assertEquals(1, getUserDao(ctx).allIds.size)
        rows(list, 1).single().performLongClick()
        Screens.dialog().press(R.string.Delete)
        Screens.dialog().press(R.string.OK)
        Screens.waitFor { screen.findViewById<View>(R.id.emptyList).takeIf { it.visibility == View.VISIBLE } }
        // Deleting the person also removes their topic, its parameter and the parameter's value.
        assertNull(getUserDao(ctx).getById(anna.id))
        assertNull(getTopicDao(ctx).getById(topicId))
        assertNull(paramStore(ctx).getById(paramId))
        assertNull(dataStore(ctx).getById(dataId))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TopicsTest {
    @Before @After
    fun reset() = resetSingletons()

    @Test
    fun tappingPersonShowsHeaderAndTopicsNewestFirstWithTheirParameters() {
        // The birthday is set after insert, so update stores it.
        val anna = person("Anna", "Smith", 2).apply { birthDay = GregorianCalendar(1990, 4, 17).timeInMillis }
        getUserDao(ctx).update(anna)
        topicWithValue(anna.id, "Old check-up", 1_600_000_000_000)
        getTopicDao(ctx).insert(TopicItem(-1, anna.id, "New treatment", 1_700_000_000_000, ""))
        val people = Robolectric.buildActivity(UserActivity::class.java).setup().get()
        // Tapping a person row starts TopicActivity. The recorded intent is used to build that
        // screen, so it gets the same extras.
        rows(people.findViewById(R.id.userList), 1).single().performClick()
        val intent = shadowOf(people).nextStartedActivity
        val screen = Robolectric.buildActivity(TopicActivity::class.java, intent).setup().get()
        val header = screen.window.decorView
        assertEquals(listOf("Smith", "Anna", day(1990, 4, 17)), listOf(R.id.lastName, R.id.firstName, R.id.birthDay).map(header::text))
        // Sex 2 shows the woman icon. The check compares the drawable's source resource id.
        assertEquals(R.drawable.ic_sex_woman, shadowOf(screen.findViewById<ImageView>(R.id.sex).drawable).createdFromResId)
        val rows = rows(screen.findViewById(R.id.topicList), 2)
        // The topic with the larger date value is listed first.
        assertEquals(listOf("New treatment", "Old check-up"), rows.map { it.text(R.id.title) })
        // The new topic has no parameters, so its row shows the empty-parameter hint.
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.emptyParam).visibility)
        // The second row's nested list holds the parameter stored by topicWithValue.
        val params = rows(rows[1].findViewById(R.id.paramList), 1)
        assertEquals("Pulse of Old check-up", params.single().text(R.id.title))
        Screens.save(screen, "topics")
    }

    @Test
    fun addEditAndDeleteTopicWithItsParametersAndValues() {
        val anna = person("Anna", "Smith", 2)
        val screen = Robolectric.buildActivity(TopicActivity::class.java,
            Intent(ctx, TopicActivity::class.java).putExtra("UserId", anna.id)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.topicList)
        Screens.waitFor { screen.findViewById<View>(R.id.emptyList).takeIf { it.visibility == View.VISIBLE } }
        screen.findViewById<View>(R.id.fab).performClick()
        var dialog = Screens.dialog()
        // An empty title is refused with the GiveName toast, and the editor stays open.
        dialog.press(R.string.OK)
        assertEquals(screen.getString(R.string.GiveName), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        dialog.fill(R.id.title, "Diet")
        pickDate(dialog, R.id.date, 2020, 2, 1)
        dialog.press(R.string.OK)
        val row = rows(list, 1).single()
        assertEquals("Diet", row.text(R.id.title))
        assertEquals(day(2020, 2, 1), row.text(R.id.date))

        rows(list, 1).single().performLongClick()
        dialog = Screens.dialog()
        assertEquals("Diet", dialog.text(R.id.title))
        dialog.fill(R.id.title, "Low-salt diet")
        dialog.press(R.string.OK)
        Screens.waitFor { rows(list, 1).single().takeIf { it.text(R.id.title) == "Low-salt diet" } }

        // Stores a second topic, "Blood", with date 0, directly in the store and not through the
        // screen.
        val paramId = topicWithValue(anna.id, "Blood", 0)[1]
        Thread.sleep(300) // the list's count changes on the main thread only, with the notice
        // No looper has run yet, so the adapter still counts one topic.
        assertEquals(1, list.adapter!!.itemCount)
        // rows() idles and lets the second topic appear. The date-0 topic sorts after the newer
        // one, so it is row 1.
        rows(list, 2)[1].performLongClick()
        Screens.dialog().press(R.string.OK)
        // Pressing OK on this topic's editor is refused with GiveDate. After that, Delete and its
        // confirmation remove it.
        assertEquals(screen.getString(R.string.GiveDate), ShadowToast.getTextOfLatestToast())
        Screens.dialog().press(R.string.Delete)
        Screens.dialog().press(R.string.OK)
        assertEquals(listOf("Low-salt diet"), rows(list, 1).map { it.text(R.id.title) })
        // Deleting the topic also removed its parameter.
        assertNull(paramStore(ctx).getById(paramId))
    }
}

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    @Before @After
    fun reset() = resetSingletons()

    @Test
    fun findOrCreateFindsBeforeItCreatesWithQuotedNamesBound() {
        val users = getUserDao(ctx)
        // Names with an apostrophe are stored and found again unchanged.
        val created = users.findOrCreate("Seán", "O'Brien", 1)
        val found = users.findOrCreate("Seán", "O'Brien", 1)
        assertEquals(listOf(created.id, "Seán", "O'Brien"), listOf(found.id, found.firstName, found.lastName))
        // A different sex does not match the stored person, so a second person is created.
        val other = users.findOrCreate("Seán", "O'Brien", 2)
        assertNotEquals(created.id, other.id)
        assertEquals(2, users.allIds.size)

        val topics = getTopicDao(ctx)
        // Topics are matched by name and owner. The same name under another owner creates a new
        // topic, while the first owner still has one.
        val topic = topics.findOrCreate("Knee 'left'", created.id)
        assertEquals(topic.id, topics.findOrCreate("Knee 'left'", created.id).id)
        assertEquals("Knee 'left'", topics.getById(topic.id)!!.name)
        assertNotEquals(topic.id, topics.findOrCreate("Knee 'left'", other.id).id)
        assertEquals(1, topics.getIdsByUser(created.id).size)
    }

    @Test
    fun insertWantsANewItemAndUpdateAStoredOne() {
        val stored = person("Anna", "Smith")
        // insert refuses an item that already has a stored id, and update refuses one with id -1.
        // Each throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { getUserDao(ctx).insert(stored) }
        assertThrows(IllegalArgumentException::class.java) { getUserDao(ctx).update(UserItem(-1, "B", "A", 0, 1, 0.0, 0, "")) }
        val topic = TopicItem(-1, stored.id, "Diet", 1, "")
        assertThrows(IllegalArgumentException::class.java) { getTopicDao(ctx).update(topic) }
        getTopicDao(ctx).insert(topic)
        assertThrows(IllegalArgumentException::class.java) { getTopicDao(ctx).insert(topic) }
        // The refused calls stored nothing: one person, and one topic from the single valid
        // insert.
        assertEquals(1, getUserDao(ctx).allIds.size)
        assertEquals(1, getTopicDao(ctx).getIdsByUser(stored.id).size)
    }

    @Test
    fun deletingAPersonAnnouncesEveryRemovedId() {
        val anna = person("Anna", "Smith")
        val bob = person("Bob", "Abe")
        val first = topicWithValue(anna.id, "Diet", 1)
        val second = topicWithValue(anna.id, "Sleep", 2)
        // Collects every id posted to the LiveData, with an observer that is never removed.
        fun heard(source: LiveData<Long>) = ArrayList<Long>().also { source.observeForever(it::add) }
        val users = heard(getUserDao(ctx).deletedIds)
        val topics = heard(getTopicDao(ctx).deletedIds)
        val params = heard(paramStore(ctx).deletedIds)
        val values = heard(dataStore(ctx).deletedIds)
        // One person delete posts that person's id, then the ids of their topics, parameters and
        // values.
        getUserDao(ctx).delete(anna.id)
        assertEquals(listOf(anna.id), users)
        // The cascaded ids are compared as sets, because only their membership is checked, not
        // their order.
        assertEquals(setOf(first[0], second[0]), topics.toSet())
        assertEquals(setOf(first[1], second[1]), params.toSet())
        assertEquals(setOf(first[2], second[2]), values.toSet())
        // The other person is untouched.
        assertEquals(listOf(bob.id), getUserDao(ctx).allIds.toList())
    }
}
