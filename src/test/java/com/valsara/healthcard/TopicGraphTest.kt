/*
 * Stores a user, a topic and three parameters, taps the topic's row in the list and checks the
 * graph screen it opens. It checks which parameters are drawn, the day labels, controls toggled by
 * double tap, the menu's stored parameter switches, the average lines and the shared JPEG. Values
 * sit at whole-day offsets from a fixed start, so each expected point and label is start plus some
 * days.
 */
package com.valsara.healthcard

import android.content.Intent
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.cache.store.TopicDaoKt.getTopicDao
import app.cache.store.UserDaoKt.getUserDao
import app.cache.store.dataStore
import app.cache.store.paramStore
import app.model.bean.ParamItem
import app.model.bean.TopicItem
import app.model.bean.UserItem
import com.norrifen.graphics.DataSeries
import com.norrifen.graphics.LineSeries
import com.norrifen.graphics.PointSeries
import com.norrifen.graphics.XYGraphView
import com.valsara.healthcard.activity.topic.TopicActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File
import java.text.DateFormat
import java.util.Date

/** The series a graph view draws. */
@Suppress("UNCHECKED_CAST")
private fun XYGraphView.series() = XYGraphView::class.java.getDeclaredField("dataSets")
    .apply { isAccessible = true }.get(this) as List<DataSeries>

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TopicGraphTest {
    @Before @After
    fun reset() = resetSingletons()

    // One day in milliseconds: 86,400,000.
    private val day = 24 * 3600 * 1000L
    private val start = 1_700_000_000_000L

    // Saves a parameter under the topic, then one value per pair at start plus d days, so d = 4 is
    // stored at start + 345,600,000. The id is read from p after save, and the later
    // getById(pulse) depends on save having set it.
    private fun param(topic: Long, name: String, type: Int, deco: Int, on: Boolean, vararg values: Pair<Int, Double>): Long {
        val ctx = RuntimeEnvironment.getApplication()
        val p = ParamItem(-1L, topic, name, type, deco, on, "")
        paramStore(ctx).save(p)
        for ((d, v) in values) dataStore(ctx).add(v, start + d * day, p.id)
        return p.id
    }

    // Sends two taps at (200, 300) as DOWN, UP, DOWN, UP, where 0 and 1 are ACTION_DOWN and
    // ACTION_UP. i / 2 picks the tap and i % 2 its half, so the events fall at t, t+50, t+100 and
    // t+150, and the second tap's down time is t+100.
    private fun doubleTap(view: View) {
        val t = SystemClock.uptimeMillis()
        for ((i, action) in listOf(0, 1, 0, 1).withIndex())
            view.dispatchTouchEvent(MotionEvent.obtain(t + 100L * (i / 2), t + 100L * (i / 2) + 50L * (i % 2), action, 200f, 300f, 0))
    }

    @Test
    fun topicGraphShowsDrawnParametersWithMenuAndShare() {
        val ctx = RuntimeEnvironment.getApplication()
        val user = UserItem(-1L, "Ann", "Lee", 0L, 2, 1.7, 60, "")
        getUserDao(ctx).insert(user)
        val topic = TopicItem(-1L, user.id, "Check-up", start, "")
        getTopicDao(ctx).insert(topic)
        param(topic.id, "Weight", 0, 0, true, 0 to 4.0, 1 to 6.0, 2 to 8.0, 4 to 10.0)
        param(topic.id, "Pill", 1, 3, true, 1 to 1.0, 3 to 1.0)
        val pulse = param(topic.id, "Pulse", 0, 2, false, 0 to 70.0, 2 to 80.0)

        // Tapping the topic row opens the graph.
        val topics = Robolectric.buildActivity(TopicActivity::class.java, Intent().putExtra("UserId", user.id)).setup().get()
        // Waits until the first row is laid out before clicking it.
        Screens.waitFor { topics.findViewById<RecyclerView>(R.id.topicList).getChildAt(0) }.performClick()
        val intent = shadowOf(topics).nextStartedActivity
        // The graph activity's class is read from the started intent rather than named in the
        // test.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<AppCompatActivity>
        val screen = Robolectric.buildActivity(type, intent).setup().get()
        // The title joins the user's first and last name with the topic name.
        Screens.waitFor { screen.title.toString().takeIf { it == "Ann Lee - Check-up" } }
        val graph = screen.findViewById<XYGraphView>(R.id.graphView)
        // The disabled parameter is left out; the measure is a line, the event icons.
        assertEquals(listOf(PointSeries::class.java, LineSeries::class.java), graph.series().map { it.javaClass })
        Screens.save(screen, "topic-graph")
        // One x label per day: the midnights after the first value, up to the last.
        val format = DateFormat.getDateInstance(DateFormat.SHORT)
        assertEquals((1..4).map { format.format(Date(start + it * day)) }, graph.xAxis.tickValues().map { graph.xAxis.labelFormatter(it) })

        // Controls hide shortly after the start; a double tap shows them, another hides them.
        val controls = screen.findViewById<View>(R.id.content_controls)
        // 600 ms of looper time is enough for the auto-hide; each double tap gets 400 ms to take
        // effect.
        Screens.idleFor(600)
        assertFalse(screen.supportActionBar!!.isShowing)
        doubleTap(graph)
        Screens.idleFor(400)
        assertTrue(screen.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, controls.visibility)
        doubleTap(graph)
        Screens.idleFor(400)
        assertEquals(View.GONE, controls.visibility)

        // Menu: one checkable item per parameter; switching one on is stored and redrawn.
        val menu = screen.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu
        // Ids below 100 count as parameter items, which leaves out the fixed actions such as
        // average and share. Titles come out alphabetically, unlike the insertion order Weight,
        // Pill, Pulse.
        val items = (0 until menu.size()).map { menu.getItem(it) }.filter { it.itemId < 100 }
        assertEquals(listOf("Pill" to true, "Pulse" to false, "Weight" to true), items.map { it.title.toString() to it.isChecked })
        // items[1] is Pulse, the disabled one: checking it stores enabled = true and adds its
        // series, three in all.
        menu.performIdentifierAction(items[1].itemId, 0)
        assertTrue(items[1].isChecked)
        assertTrue(paramStore(ctx).getById(pulse)!!.enabled)
        assertEquals(3, graph.series().size)

        // The average adds a dashed line per measure, over a 72 h window, and is kept.
        menu.performIdentifierAction(R.id.action_average, 0)
        assertTrue(menu.findItem(R.id.action_average).isChecked)
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("Average3", false))
        val lines = graph.series().filterIsInstance<LineSeries>()
        // Four lines: the measure lines of Weight and Pulse plus an average for each. The one at
        // index 3 carries Weight's values.
        assertEquals(4, lines.size)
        val weightAverage = lines[3]
        // 6.0 is the mean of 4, 6 and 8 from days 0 to 2, placed at day 1. 8.0 is the mean of 6, 8
        // and 10 from days 1, 2 and 4, placed at day 2.5, halfway between day 1 and day 4. Each
        // group spans at most 72 h.
        assertEquals(listOf(start + day to 6.0, start + 5 * day / 2 to 8.0),
            (0 until weightAverage.pointCount).map { weightAverage.getPoint(it).let { p -> p.x.toLong() to p.y } })
        Screens.save(screen, "topic-graph-average")

        // Share writes a JPEG named after the title and hands it to the media scanner.
        menu.performIdentifierAction(R.id.action_share, 0)
        val file = File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Ann Lee - Check-up.jpg")
        // 0xFF 0xD8 is the JPEG start-of-image marker; the mask reads each signed byte as 0 to
        // 255.
        assertEquals(listOf(0xFF, 0xD8), file.readBytes().take(2).map { it.toInt() and 0xFF })
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.path))
    }
}
