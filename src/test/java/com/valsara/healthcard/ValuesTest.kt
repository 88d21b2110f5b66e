/*
 * Opens DataActivity for one parameter from ParamFixture and checks the values screen: header and
 * icon, which of the two graphs is visible, adding a value through the dialog and its date and
 * time pickers, and editing and deleting by long press. It also checks the colours and day labels
 * the graphs draw. After each change the grid, the store and the graph are checked against each
 * other, and Screens waits let the main looper deliver updates.
 */
package com.valsara.healthcard

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.cache.store.dataStore
import com.valsara.healthcard.ParamFixture.press
import app.model.bean.DataRecord
import com.valsara.healthcard.activity.data.DataActivity
import com.valsara.healthcard.activity.widget.ParameterGraph
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ValuesTest {
    @Before @After
    fun reset() = resetSingletons()

    /**
     * The parameter goes in by id as the "ParamId" extra, and the activity is taken to resumed.
     */
    private fun open(paramId: Long) = Robolectric.buildActivity(DataActivity::class.java,
        Intent().putExtra("ParamId", paramId)).setup().get()

    /** The colours the view draws, at its own size. */
    private fun colours(view: View): Set<Int> {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw. The result is a set of distinct ARGB values, so a single pixel of a colour is
        // enough.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }.toSet()
    }

    @Test
    fun addEditDeleteValues() {
        val param = ParamFixture.param(0, 3)
        val screen = open(param.id)
        val grid = screen.findViewById<RecyclerView>(R.id.dataList)
        val graph = screen.findViewById<View>(R.id.measureGraph)
        val empty = screen.findViewById<View>(R.id.emptyList)
        Screens.waitFor { empty.takeIf { it.visibility == View.VISIBLE } }
        // The header reads last name first: Lee, Ann, then topic and parameter.
        assertEquals("Lee Ann Check-up Weight", listOf(R.id.lastName, R.id.firstName, R.id.topicName, R.id.paramName)
            .joinToString(" ") { screen.findViewById<TextView>(it).text })
        assertEquals(R.drawable.ic_param_measure, shadowOf(screen.findViewById<ImageView>(R.id.paramIcon).drawable).createdFromResId)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(graph.visibility, screen.findViewById<View>(R.id.eventGraph).visibility))

        screen.findViewById<View>(R.id.fab).performClick()
        val dialog = Screens.dialog()
        // The dialog opens on today's date in the default date format.
        assertEquals(DateFormat.getDateInstance().format(Date()), dialog.findViewById<TextView>(R.id.date).text.toString())
        // OK with no value and then with "7x" each leaves a toast and keeps the dialog open, so
        // the same dialog takes the next input.
        press(dialog, "OK")
        assertEquals(screen.getString(R.string.GiveValue), ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.value).setText("7x")
        press(dialog, "OK")
        assertEquals(screen.getString(R.string.IllegalValue), ShadowToast.getTextOfLatestToast())
        // Calendar months count from 0, so updateDate(2024, 2, 5) picks 5 March 2024; the time
        // then becomes 07:30.
        dialog.findViewById<TextView>(R.id.date).performClick()
        (Screens.dialog() as DatePickerDialog).apply { updateDate(2024, 2, 5); press(this, "OK") }
        dialog.findViewById<TextView>(R.id.time).performClick()
        (Screens.dialog() as TimePickerDialog).apply { updateTime(7, 30); press(this, "OK") }
        dialog.findViewById<EditText>(R.id.value).setText("72.5")
        // Cleared just before the save, so wasInvalidated below can only come from it.
        shadowOf(graph).clearWasInvalidated()
        press(dialog, "OK")
        val cell = Screens.waitFor { grid.getChildAt(0) }
        Screens.save(screen, "values")
        // clear() zeroes seconds and milliseconds, so equality with record.date shows the stored
        // time has nothing below the minute.
        val picked = Calendar.getInstance().apply { clear(); set(2024, 2, 5, 7, 30) }.timeInMillis
        assertEquals(listOf("72.5", DateFormat.getDateInstance().format(Date(picked)), DateFormat.getTimeInstance().format(Date(picked))),
            listOf(R.id.value, R.id.date, R.id.time).map { cell.findViewById<TextView>(it).text.toString() })
        assertEquals(View.INVISIBLE, empty.visibility)
        // single() also checks that the parameter has exactly one record.
        val record = dataStore(screen).getById(dataStore(screen).getIdsByParam(param.id).single())!!
        assertEquals(picked, record.date)
        // The graph is drawn again, as a line in the parameter's colour.
        assertTrue(shadowOf(graph).wasInvalidated())
        // A second record, one day later, is written straight to the store and not through the
        // dialog.
        dataStore(screen).save(DataRecord(-1L, param.id, 75.0, picked + 86_400_000L))
        // The grid's count changes on the main thread only, together with the notice of the change.
        Thread.sleep(300)
        assertEquals(1, grid.adapter!!.itemCount)
        Screens.waitFor { grid.getChildAt(1) }
        // The parameter's measure colour must be among the graph's pixels once both values are in.
        assertTrue(ContextCompat.getColor(screen, param.measureColor) in colours(graph))

        cell.performLongClick()
        Screens.dialog().findViewById<EditText>(R.id.value).setText("71")
        press(Screens.dialog(), "OK")
        // The edit to "71" comes back as "71.0", and the date stays the one picked before.
        Screens.waitFor { grid.getChildAt(0).findViewById<TextView>(R.id.value).text.takeIf { it == "71.0" } }
        assertEquals(picked, dataStore(screen).getById(record.id)!!.date)
        grid.getChildAt(0).performLongClick()
        press(Screens.dialog(), "Delete")
        // After the delete, only the record added through the store is left, as a single row.
        Screens.waitFor { grid.takeIf { it.childCount == 1 } }
        assertEquals(null, dataStore(screen).getById(record.id))
    }

    @Test
    fun eventParameterShowsItsIconsGraph() {
        val param = ParamFixture.param(1, 5)
        // Two event records 300,000,000 ms apart, each with value 1.0.
        for (date in listOf(1_700_000_000_000L, 1_700_300_000_000L)) dataStore(ParamFixture.ctx).save(DataRecord(-1L, param.id, 1.0, date))
        val screen = open(param.id)
        Screens.waitFor { screen.findViewById<RecyclerView>(R.id.dataList).getChildAt(1) }
        // For the event graph, a pixel counts as coloured when it is not fully transparent and its
        // red, green and blue differ.
        val graph = screen.findViewById<View>(R.id.eventGraph)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(screen.findViewById<View>(R.id.measureGraph).visibility, graph.visibility))
        assertEquals(R.drawable.ic_param_event, shadowOf(screen.findViewById<ImageView>(R.id.paramIcon).drawable).createdFromResId)
        // Axes and labels are grey; only the icons bring colour.
        assertTrue(colours(graph).any { Color.alpha(it) > 0 && (Color.red(it) != Color.green(it) || Color.green(it) != Color.blue(it)) })
    }

    @Test
    fun graphLabelsTheDaysOfItsTicks() {
        val param = ParamFixture.param(0, 0)
        // Three values on 12, 14 and 16 January 2024 (month 0) at 17:37. The first midnight after
        // the first value is the 13th's, and the 16th's midnight still lies before its 17:37
        // value, so the ticks run from 13 to 16.
        for ((day, value) in listOf(12 to 140.0, 14 to 128.0, 16 to 122.0)) dataStore(ParamFixture.ctx).save(
            DataRecord(-1L, param.id, value, Calendar.getInstance().apply { clear(); set(2024, 0, day, 17, 37) }.timeInMillis))
        val screen = open(param.id)
        Screens.waitFor { screen.findViewById<RecyclerView>(R.id.dataList).getChildAt(2) }
        val graph = screen.findViewById<ParameterGraph>(R.id.measureGraph)
        Screens.save(graph, "values-graph")
        // The grid lines stand at the midnights of Jan 13 to 16; each label names its own day.
        val days = (13..16).map { ParameterGraph.dateFormatter.format(Calendar.getInstance().apply { clear(); set(2024, 0, it) }.time) }
        assertEquals(days, graph.xAxis.tickValues().map { graph.xAxis.labelFormatter.invoke(it) })
    }
}
