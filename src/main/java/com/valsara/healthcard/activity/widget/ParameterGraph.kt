/*
 * A chart view that plots the stored data of one parameter over time. The init block sets up the x
 * axis with auto layout and a time label formatter. plotParameter clears the view and builds a
 * line or point series from the parameter's type. It fills the series from the data store and
 * places fixed x ticks at each local midnight inside the data range.
 */
package com.valsara.healthcard.activity.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import app.cache.store.dataStore
import app.cache.store.paramStore
import com.norrifen.graphics.DataSeries
import com.norrifen.graphics.LineSeries
import com.norrifen.graphics.PointSeries
import com.norrifen.graphics.XYGraphView
import java.text.DateFormat
import java.util.Calendar

class ParameterGraph(context: Context, attrs: AttributeSet?) :
    XYGraphView(context, attrs) {

    companion object {
        private val dateFormat: DateFormat = DateFormat.getDateInstance(DateFormat.SHORT)

        @JvmStatic
        val dateFormatter: DateFormat get() = dateFormat
    }

    init {

        xAxis.setAutoLayout(true)
        xAxis.isAxisLineVisible = false
        @Suppress("UNCHECKED_CAST")
        xAxis.labelFormatter= TimeAxisFormatter.INSTANCE as (Double) -> String
    }

    fun plotParameter(id: Long) {
        clear()
        invalidate()
        val dataStore = dataStore(context)
        val paramStore = paramStore(context)
        val param = paramStore.getById(id)
        if (param != null) {
            val dataSeries: DataSeries
            // Type 0 gets a line series in the parameter's measure color; any other type gets
            // point icons drawn at half the graph height.
            if (param.type == 0)
            {
                val serie = LineSeries()
                serie.linePaint.color = ContextCompat.getColor(context,param.measureColor)
                serie.circleFillPaint.color = ContextCompat.getColor(context,param.measureColor)
                dataSeries = serie
            } else {
                val serie = PointSeries()
                serie.setIcon(ContextCompat.getDrawable(context,param.eventIcon))
                serie.setYPositionRatio(0.5f)
                dataSeries = serie
            }
            val ids = dataStore.getIdsByParam(id)
            // With no records the method returns after clearing, so the graph stays empty and no
            // series is added.
            if(ids.isEmpty())
                return
            for (id in ids) {
                val data = dataStore.getById(id)
                if (data != null) {
                    dataSeries.addPoint(data.date.toDouble(), data.value)
                }
            }
            addDataSet(dataSeries)

            // Fixed Ticks at value defined in list;

            val calendar: Calendar = Calendar.getInstance()
            // Ticks start at the first local midnight after the earliest point. For example, a
            // minX of 10:30 on the 3rd gives a first tick at 00:00 on the 4th. With maxX at 08:00
            // on the 6th, ticks fall on the 4th, 5th and 6th.
            calendar.timeInMillis = dataSeries.minX.toLong()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.add(Calendar.DAY_OF_MONTH,1)
            val ticks: MutableList<Double> = mutableListOf()
            val maxX :Long= dataSeries.maxX.toLong()
            while (calendar.timeInMillis<maxX)
            {
                ticks.add(calendar.timeInMillis.toDouble())
                calendar.add(Calendar.DAY_OF_MONTH,1)
            }
            xAxis.setFixedValues(ticks.toTypedArray())

        }
    }
}
