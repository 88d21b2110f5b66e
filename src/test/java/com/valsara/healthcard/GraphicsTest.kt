package com.valsara.healthcard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.util.SparseArray
import android.view.InputDevice
import android.view.MotionEvent
import com.norrifen.graphics.Axis
import com.norrifen.graphics.LineSeries
import com.norrifen.graphics.PointSeries
import com.norrifen.graphics.Viewport
import com.norrifen.graphics.XAxis
import com.norrifen.graphics.XYGraphView
import com.norrifen.graphics.YAxis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The values at an axis's ticks. */
@Suppress("UNCHECKED_CAST")
internal fun Axis.tickValues() = (Axis::class.java.getDeclaredMethod("getTicks")
    .apply { isAccessible = true }.invoke(this) as List<Float>).map { toValue(it) }

/** The rules of the graphics library: ticks, labels, series bounds, viewport mapping, pan and zoom. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GraphicsTest {
    private fun canvas() = Canvas(Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888))

    private fun Axis.rounded() = tickValues().map { Math.round(it * 1000) / 1000.0 }

    private fun ticks(min: Double, max: Double, zoom: Float = 1f) =
        XAxis().apply { layout(Viewport(canvas(), zoom, 1f, 0f, 0f), min, max) }.rounded()

    @Test
    fun axisTicksAndLabels() {
        // Round steps from the range over the zoom; neither the start nor the max is a tick.
        assertEquals(listOf(30.0, 40.0, 50.0, 60.0), ticks(20.0, 70.0))
        assertEquals(listOf(5.0, 10.0, 15.0, 20.0, 25.0), ticks(0.0, 30.0))
        assertEquals(listOf(1.3, 1.4, 1.5, 1.6), ticks(1.2, 1.7))
        val zoomed = ticks(20.0, 70.0, 5f)
        assertEquals(listOf(22.0, 68.0, 24.0), listOf(zoomed.first(), zoomed.last(), zoomed.size.toDouble()))

        // Fixed values are the ticks, even outside the range; clear brings the computed ones back.
        val axis = XAxis()
        axis.setFixedValues(arrayOf(10.0, 45.0, 100.0))
        axis.layout(Viewport(canvas(), 1f, 1f, 0f, 0f), 20.0, 70.0)
        assertEquals(listOf(10.0, 45.0, 100.0), axis.rounded())
        assertEquals(0.5f, axis.toPosition(45.0), 1e-6f)
        // A flat range puts every value mid-axis and leaves no ticks of an earlier layout.
        axis.clearFixedValues()
        axis.layout(Viewport(canvas(), 1f, 1f, 0f, 0f), 5.0, 5.0)
        assertEquals(listOf<Double>(), axis.tickValues())
        assertEquals(listOf(0.5f, 0.0), listOf(axis.toPosition(123.0), axis.toValue(0.2f)))

        // Default labels: one or two fraction digits.
        assertEquals(listOf("3.0", ".5", "1.23"), listOf(3.0, 0.5, 1.234).map { axis.labelFormatter.invoke(it) })

        // The y axis widens the left padding by its widest label, and skips a NaN range.
        val viewport = Viewport(canvas(), 1f, 1f, 0f, 0f)
        YAxis().layout(viewport, Double.NaN, Double.NaN)
        assertEquals(10f, viewport.paddingLeft)
        YAxis().layout(viewport, 20.0, 70.0)
        assertTrue(viewport.paddingLeft > 25f)
    }

    @Test
    fun seriesBoundsSkipNaN() {
        val events = PointSeries().apply { addPoint(5.0, 3.0); addPoint(2.0, 7.0) }
        assertEquals(listOf(2.0, 5.0), listOf(events.minX, events.maxX))
        assertTrue(events.minY.isNaN() && events.maxY.isNaN())
        val line = LineSeries().apply { addPoint(1.0, 4.0); addPoint(3.0, Double.NaN); addPoint(2.0, 9.0) }
        assertEquals(listOf(1.0, 3.0, 4.0, 9.0), listOf(line.minX, line.maxX, line.minY, line.maxY))

        // Drawn together, the event series first: x spans both, y comes from the line only.
        val graph = XYGraphView(RuntimeEnvironment.getApplication(), null)
        graph.addDataSet(PointSeries().apply { addPoint(0.0, 1.0); addPoint(10.0, 1.0) })
        graph.addDataSet(line)
        graph.layout(0, 0, 500, 400)
        graph.draw(canvas())
        assertEquals(listOf(0f, 1f, 0f, 1f), listOf(graph.xAxis.toPosition(0.0), graph.xAxis.toPosition(10.0),
            graph.yAxis.toPosition(4.0), graph.yAxis.toPosition(9.0)))
    }

    @Test
    fun viewportMapsPositionsToPixels() {
        // Zoomed twice and panned: the right half fills the width, the lower half the height.
        val zoomed = Viewport(canvas(), 2f, 2f, 0.5f, 0.5f)
        assertEquals(listOf(10f, 490f, 390f, 10f), listOf(zoomed.toPixelX(0.5f), zoomed.toPixelX(1f), zoomed.toPixelY(0f), zoomed.toPixelY(0.5f)))
        zoomed.setPaddingLeft(30f)
        zoomed.setPaddingBottom(40f)
        assertEquals(listOf(30f, 490f, 360f), listOf(zoomed.toPixelX(0.5f), zoomed.toPixelX(1f), zoomed.toPixelY(0f)))
    }

    private var clock = SystemClock.uptimeMillis()

    private fun XYGraphView.touch(action: Int, vararg xs: Float) {
        val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 300f } }
        clock += 20
        dispatchTouchEvent(MotionEvent.obtain(clock, clock, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    private fun XYGraphView.drag(from: Float, to: Float) {
        clock += 1000
        touch(MotionEvent.ACTION_DOWN, from); touch(MotionEvent.ACTION_MOVE, to); touch(MotionEvent.ACTION_UP, to)
    }

    private fun XYGraphView.pinch(vararg spans: Pair<Float, Float>) {
        clock += 1000
        touch(MotionEvent.ACTION_DOWN, spans[0].first)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[0].first, spans[0].second)
        for (s in spans.drop(1)) touch(MotionEvent.ACTION_MOVE, s.first, s.second)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans.last().first, spans.last().second)
        touch(MotionEvent.ACTION_UP, spans.last().first)
    }

    private fun XYGraphView.state(): List<Float> {
        val saved = SparseArray<Parcelable>().also { saveHierarchyState(it) }[id] as Bundle
        return listOf(saved.getFloat("ScaleX"), saved.getFloat("OffsetX"), saved.getFloat("ScaleY"), saved.getFloat("OffsetY"))
    }

    @Test
    fun panAndZoomStayInBounds() {
        val graph = XYGraphView(RuntimeEnvironment.getApplication(), null)
        graph.id = 1
        graph.layout(0, 0, 480, 800)
        // At full view a drag does not pan.
        graph.drag(400f, 100f)
        assertEquals(listOf(1f, 0f, 1f, 0f), graph.state())

        // A horizontal pinch to twice the span zooms x only, and redraws.
        shadowOf(graph).clearWasInvalidated()
        graph.pinch(40f to 440f, 20f to 460f, -200f to 680f)
        assertEquals(listOf(2f, 0f, 1f, 0f), graph.state())
        assertTrue(shadowOf(graph).wasInvalidated())

        // Dragging moves by the zoomed width and stops where the data ends.
        graph.drag(400f, 160f)
        assertEquals(0.25f, graph.state()[1], 1e-4f)
        graph.drag(400f, 0f)
        assertEquals(0.5f, graph.state()[1], 1e-4f)
        graph.drag(0f, 600f)
        assertEquals(0f, graph.state()[1], 1e-4f)
        graph.drag(400f, 0f)

        // Pinching in stops at the whole range and brings the pan back inside it.
        graph.pinch(-200f to 680f, -180f to 660f, 140f to 340f)
        assertEquals(listOf(1f, 0f, 1f, 0f), graph.state())
    }
}
