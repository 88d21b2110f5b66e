/*
 * Builds the chart series for one topic on a background coroutine. Setting topicId loads the
 * topic, its owner for the title, the topic's parameters and each parameter's stored values, then
 * raises loadedLiveData on the main thread. The lateinit arrays are indexed in parallel by
 * parameter position. They stay unassigned until that event, so minX, maxX, dataSetCount and the
 * getters can only be read after it.
 */
package com.valsara.healthcard.activity.graph

import android.app.Application
import android.graphics.DashPathEffect
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import app.model.bean.ParamItem
import app.cache.store.dataStore
import app.cache.store.TopicDaoKt.getTopicDao
import app.cache.store.UserDaoKt.getUserDao
import app.cache.store.paramStore
import app.common.live.LiveEvent
import com.norrifen.graphics.DataSeries
import com.norrifen.graphics.LineSeries
import com.norrifen.graphics.PointSeries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class TopicGraphViewModel(application: Application): AndroidViewModel(application)
{
	private lateinit var paramList: Array<Long>
	private lateinit var parameters: Array<ParamItem>
	private lateinit var dataSets: Array<DataSeries>
	/**
	 * getAverageSet fills this lazily; an entry stays null until it is first requested.
	 */
	private lateinit var averageSets: Array<DataSeries?>

	val loadedLiveData = LiveEvent()
	var title: String = ""
		private set
	var showAverage: Boolean = false

	var topicId: Long = -1L
		set(value) {
			field = value
			loadData()
		}

	/**
	 * Smallest minX over all series, truncated to Long, or 0 when there are none; maxX mirrors it
	 * with the largest maxX.
	 */
	val minX: Long
		get() {
			if (dataSets.isEmpty()) { return 0 }
			var x = dataSets[0].minX
			for (i in 1 until dataSets.size) {
				val xi = dataSets[i].minX
				if (xi < x) { x = xi }
			}
			return x.toLong()
		}

	val maxX: Long
		get() {
			if (dataSets.isEmpty()) { return 0 }
			var x = dataSets[0].maxX
			for (i in 1 until dataSets.size) {
				val xi = dataSets[i].maxX
				if (xi > x) { x = xi }
			}
			return x.toLong()
		}

	val dataSetCount: Int
		get() = dataSets.size

	fun getDataSet(index: Int) = dataSets[index]
	fun getAverageSet(index: Int): DataSeries?
	{
		val param = parameters[index]
		if (param.type == 1) { return null }

		 if (averageSets[index] == null) {
			averageSets[index] = createAverageSet(param, dataSets[index])
		}
		return averageSets[index]
	}
	fun getParameter(index: Int) = parameters[index]

	private fun loadData()
	{
		GlobalScope.launch {
			val app = getApplication<Application>()

			// A missing topic, a missing owner or an empty parameter list ends the load without
			// sending the event.
			val topic = getTopicDao(app).getById(topicId) ?: return@launch
			val owner = getUserDao(app).getById(topic.ownerId) ?: return@launch
			title = "${owner.firstName} ${owner.lastName} - ${topic.name}"

			paramList = paramStore(app).getIdsByTopic(topic.id)
			if (paramList.isEmpty()) { return@launch }

			// A parameter id with no stored item throws inside the coroutine, before the event is
			// sent.
			parameters = Array(paramList.size) { index ->
				paramStore(app).getById(paramList[index]) ?: throw IllegalArgumentException("Unknown topic")
			}
			dataSets = Array(paramList.size) { index ->
				createDataSet(parameters[index])
			}
			averageSets = Array(paramList.size) { null }

			withContext(Dispatchers.Main) { loadedLiveData.value = true }
		}
	}

	private fun addEventMarkers(chart: DataSeries, paramId: Long)
	{
		val app = getApplication<Application>()

		val dataStore = dataStore(app)
		val ids = dataStore.getIdsByParam(paramId)
		if (ids.isEmpty()) { return }

		// Each stored item becomes one point, with its date as x and its value as y; an id whose
		// item is gone is skipped.
		for (id in ids) {
			val item = dataStore.getById(id) ?: continue
			chart.addPoint(item.date.toDouble(), item.value)
		}
	}

	// Type 0 is drawn as a line, type 1 as points
	private fun createDataSet(param: ParamItem): DataSeries
	{
		return when (param.type) {
			0 -> createLineSet(param)
			1 -> createPointSet(param)
			else -> throw IllegalArgumentException("Illegal type")
		}
	}

	private fun createPointSet(param: ParamItem): DataSeries
	{
		val pointSet = PointSeries()
		pointSet.setIcon(ContextCompat.getDrawable(getApplication(), param.eventIcon))

		addEventMarkers(pointSet, param.id)
		return pointSet
	}

	private fun createLineSet(param: ParamItem): DataSeries
	{
		val lineSet = LineSeries()
		lineSet.linePaint.color = ContextCompat.getColor(getApplication(), param.measureColor)
		lineSet.circleFillPaint.color = ContextCompat.getColor(getApplication(), param.measureColor)

		addEventMarkers(lineSet, param.id)
		return lineSet
	}

	private fun createAverageSet(param: ParamItem, source: DataSeries): DataSeries
	{
		val average = LineSeries()
		// The line is dashed, 10 on and 10 off, has no point markers and uses the parameter's
		// colour.
		average.setShowPoints(false)
		average.linePaint.color = ContextCompat.getColor(getApplication(), param.measureColor)
		average.linePaint.pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f)

		val count = source.pointCount
		var index = 0
		// Each point opens a window that reaches 72 hours past it. The window's values are
		// averaged and plotted midway between its first and last x. index moves on by one point
		// only, so windows overlap. For points at 0 h, 24 h and 100 h with values 10, 20 and 30,
		// the output is 15 at 12 h, 20 at 24 h and 30 at 100 h.
		while (index < count) {
			var point = source.getPoint(index)

			var sum = point.y
			val start = point.x
			var end = point.x
			val max = point.x + (72 * 3600 * 1000L)
			index++

			var num = 1
			for (i in index until count) {
				point = source.getPoint(i)
				if (point.x > max) { break }

 				end = point.x
				sum += point.y
				num++
			}

			average.addPoint((start + end) / 2L, sum / num)
			// The loop stops once a window reaches the source's maxX.
			if (end >= source.maxX) { break }
		}
		return average
	}
}
