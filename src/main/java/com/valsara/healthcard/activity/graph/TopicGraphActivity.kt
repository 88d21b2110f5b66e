/*
 * Shows one topic's parameter series as a full-screen graph with daily date ticks, and a double
 * tap on the graph switches between showing the action bar and controls and an immersive view.
 * onCreate passes the topic id to TopicGraphViewModel. Its load event sets the title and menu and
 * calls refreshGraph. hideControls and showControls post delayed runnables on one shared handler,
 * and each cancels the other's pending runnable.
 */
package com.valsara.healthcard.activity.graph

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import app.common.event.ActionObserver
import com.valsara.healthcard.R
import com.norrifen.graphics.XYGraphView
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

internal class TopicGraphActivity: BaseGraphActivity() 
{
	private val handler = Handler()

	/**
	 * toggle reads this to choose the next state; hideControls clears it and showControls sets it
	 * before their delayed work runs.
	 */
	private var controlsVisible = false

	private object DateAxisFormatter : (Double) -> String
	{
		override fun invoke(value: Double): String
		{
			// Labels are shifted by five minutes before formatting
			return DATE_FORMATTER.format(Date(300000L + value.toLong()))
		}
	}

	private val observer = ActionObserver<Boolean>{ loaded ->
		if (loaded) {
			setSeriesMenu(true)
			title = viewModel.title
			refreshGraph()
			invalidateOptionsMenu()
		}
	}

	private var topicId = -1L

	override fun onCreate(savedInstanceState: Bundle?)
	{
    	super.onCreate(savedInstanceState)

    	supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        setContentView(R.layout.graph_activity)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

    	controlsVisible = true
		findViewById<XYGraphView>(R.id.graphView).setOnDoubleTap { toggle() }

		// A missing extra yields -1, so a missing id and a negative id both end in the exception.
		topicId = intent.getLongExtra("TopicId", -1L)
		if (topicId < 0L) {
			throw IllegalArgumentException("Illegal topic")
		}
		viewModel = ViewModelProvider(this).get(TopicGraphViewModel::class.java)
		viewModel.loadedLiveData.observe(this, observer)
		// Setting the id starts loading, so the observer is attached first. The setter always
		// reloads, so a recreated activity loads again.
		viewModel.topicId = topicId
	}

    override fun onPostCreate(savedInstanceState: Bundle?) 
    {
        super.onPostCreate(savedInstanceState)

		// Trigger the initial hide() shortly after the activity has been
        // created.
        handler.removeCallbacks(hideControlsRunnable)
        // Removing any pending copy first keeps a repeated onPostCreate from queueing two hides.
        handler.postDelayed(hideControlsRunnable, 200)
    }

	private val hideControlsRunnable = object: Runnable 
	{
		override fun run() 
		{
			hideControls()
		}
	}

	private val showControlsRunnable = object: Runnable 
	{
		override fun run() 
		{
			supportActionBar?.show()
			findViewById<LinearLayout>(R.id.content_controls).visibility = View.VISIBLE
		}
	}

	private val hideSystemUiRunnable = object: Runnable
	{
		override fun run() 
		{
			findViewById<View>(R.id.graphView).systemUiVisibility =
				View.SYSTEM_UI_FLAG_LOW_PROFILE or
					View.SYSTEM_UI_FLAG_FULLSCREEN or
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		}
	}

	private fun hideControls()
	{
		supportActionBar?.hide()
		findViewById<LinearLayout>(R.id.content_controls).visibility = View.GONE
	
		controlsVisible = false

		// Cancels a pending show so that a fast second tap cannot bring the action bar back after
		// this hide.
		handler.removeCallbacks(showControlsRunnable)
		handler.postDelayed(hideSystemUiRunnable, 300)
	}

	private fun showControls()
	{
		// Keeping only the layout flags brings the system bars back at once; the action bar and
		// controls follow 300 ms later.
		findViewById<View>(R.id.graphView).systemUiVisibility = 
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		
		controlsVisible = true
		
		// Cancels a pending immersive switch so it cannot hide the system bars again after they
		// return.
		handler.removeCallbacks(hideSystemUiRunnable)
		handler.postDelayed(showControlsRunnable, 300)
	}

	private fun toggle() 
	{
		if (controlsVisible) {
			hideControls()
		}
		else {
			showControls()
		}
	}

	override fun refreshGraph()
	{
		val graphView = findViewById<XYGraphView>(R.id.graphView)
		graphView.clear()

		// A tick falls on each local midnight after minX's day. For minX at 15:00 on some day, the
		// first tick is the next day's 00:00. The last tick comes before maxX.
		val calendar = Calendar.getInstance()
		calendar.timeInMillis = viewModel.minX
		calendar[Calendar.HOUR_OF_DAY] = 0
		calendar[Calendar.MINUTE] = 0
		calendar[Calendar.SECOND] = 0
		calendar[Calendar.MILLISECOND] = 0
		calendar.add(Calendar.DATE, 1)
		
		val xPoints = mutableListOf<Double>()
		while (calendar.timeInMillis < viewModel.maxX) {
			xPoints.add(calendar.timeInMillis.toDouble())
			calendar.add(Calendar.DATE, 1)
		}

		val xAxis = graphView.xAxis
		xAxis.setAutoLayout(true)
		xAxis.isAxisLineVisible = false
		xAxis.labelFormatter = DateAxisFormatter
		xAxis.setFixedValues(xPoints.toTypedArray())
    
		// Only enabled parameters are drawn. Each parameter's average follows its own series, and
		// only when showAverage is on and getAverageSet returns one; point-type parameters never
		// have one.
		for (i in 0 until viewModel.dataSetCount) {
			val parameter = viewModel.getParameter(i)
			if (parameter.enabled)
			{
				graphView.addDataSet(viewModel.getDataSet(i))
				if (viewModel.showAverage) {
					val average = viewModel.getAverageSet(i)
					if (average != null) {
						graphView.addDataSet(average)
					}
				}
			}
		}
		graphView.invalidate()
	}

	companion object {
		private val DATE_FORMATTER = DateFormat.getDateInstance(DateFormat.SHORT)
	}
}
