/*
 * Shows one parameter's data records as a grid list plus a graph, and lets the user add an entry
 * through the floating button. onCreate reads the required ParamId extra, sets up the list and
 * asks DataViewModel to load that parameter. Each load event from the view model redraws the
 * graph. onResume looks up the parameter, its topic and that topic's user, finishes the activity
 * if any of them is missing, and shows the graph that matches the parameter type.
 */
package com.valsara.healthcard.activity.data

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cache.store.TopicDaoKt.getTopicDao
import app.cache.store.UserDaoKt.getUserDao
import app.cache.store.paramStore
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.valsara.healthcard.R
import com.valsara.healthcard.activity.BaseDrawerActivity
import com.valsara.healthcard.activity.widget.ParameterGraph
import app.resources.ViewIds
import app.common.event.ActionObserver
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * Activity to display the user parameter's data records.
 */
class DataActivity : BaseDrawerActivity() {

    private lateinit var viewModel: DataViewModel
    /**
     * Read from the intent in onCreate, where a negative value is refused.
     */
    private var paramId = -1L
    /**
     * Stays -1 until onResume reads the parameter; 0 selects the measure graph and 1 the event
     * graph.
     */
    private var paramType = -1

    /**
     * A load event can arrive during onCreate, for example when the view model already holds this
     * parameter after a rotation. paramType is still -1 then, so bindGraph returns and the later
     * onResume call draws the graph.
     */
    private val dataObserver = ActionObserver<Boolean> { isData ->
        if (isData) bindGraph()
    }


    private fun updateColumns() {
        // Determines the width of the date text used in the list
        val calendar = Calendar.getInstance()
        // A two-digit day, so each measured date is at its widest for that month.
        calendar.set(Calendar.DAY_OF_MONTH, 20)
        val dateFormat = DateFormat.getDateInstance()

        val paint = Paint()
        paint.textSize = resources.getDimension(R.dimen.dataDateTextSize)
        var dateWidth = 0f

        // Keeps the widest formatted date over the months, because month names differ in width.
        for (i in 1..12) {
            calendar.set(Calendar.MONTH, i)
            val text = dateFormat.format(Date(calendar.timeInMillis))
            val width = paint.measureText(text)
            if (width > dateWidth) dateWidth = width
        }

        dateWidth += resources.getDimension(R.dimen.dataDateTextMargin) *2f
        val listView = findViewById<RecyclerView>(ViewIds.dataList)
        // The column count is the number of whole cells that fit across the list, for example a
        // 1000 px list with 300 px cells gives 3 columns.
        val count = (listView.width / dateWidth).toInt()
        val layoutManager = listView.layoutManager as GridLayoutManager
        layoutManager.spanCount = count
    }


    private fun bindGraph() {
        if (paramType < 0) return

        val viewId = when (paramType) {
            0 -> ViewIds.measureGraph
            1 -> ViewIds.eventGraph
            else -> throw IllegalArgumentException("Illegal param type")
        }

        findViewById<ParameterGraph>(viewId).plotParameter(paramId)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.data_activity)
        setupNavigation()
        title = getString(R.string.Data)

        paramId = intent.getLongExtra("ParamId", -1)
        if (paramId < 0) throw IllegalArgumentException("Illegal param ID")

        val listView = findViewById<RecyclerView>(ViewIds.dataList)
        listView.setHasFixedSize(true)
        listView.layoutManager = GridLayoutManager(this, 3)
        listView.adapter = EntryAdapter(this, findViewById(ViewIds.emptyList))

        viewModel = ViewModelProvider(this).get(DataViewModel::class.java)
        viewModel.loadedEvent.observe(this, dataObserver)
        viewModel.loadParam(paramId)

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener { EntryDialog(this).showEntry(paramId) }

        // The list width is zero before the first layout pass, so the column count then waits for
        // that pass. The listener removes itself, so it runs only once.
        if (listView.width > 0 && listView.height > 0) updateColumns() else {
            val viewTreeObserver = findViewById<RecyclerView>(ViewIds.dataList).viewTreeObserver
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    findViewById<RecyclerView>(ViewIds.dataList).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateColumns()
                }
            })
        }
    }


    override fun onResume() {
        super.onResume()
        // The parameter is looked up again on each resume, so edits made on other screens show
        // when the user returns.
        val param = paramStore(this).getById(paramId)

        if(param == null) {
            finish()
            return
        }

        paramType = param.type

        when (paramType) {
            0 -> {
                findViewById<ParameterGraph>(ViewIds.measureGraph).visibility = View.VISIBLE
                findViewById<ParameterGraph>(ViewIds.eventGraph).visibility = View.GONE
            }
            1 -> {
                findViewById<ParameterGraph>(ViewIds.measureGraph).visibility = View.GONE
                findViewById<ParameterGraph>(ViewIds.eventGraph).visibility = View.VISIBLE
            }
            else -> throw IllegalArgumentException("Illegal param type")
        }

        // The parameter belongs to a topic, and the topic belongs to a user; if either is missing
        // the screen closes.
        val topic = getTopicDao(this).getById(param.ownerId)

        if(topic == null) {
            finish()
            return
        }

        val user = getUserDao(this).getById(topic.ownerId)

        if(user == null) {
            finish()
            return
        }

        findViewById<TextView>(ViewIds.lastName).text = user.lastName
        findViewById<TextView>(ViewIds.firstName).text = user.firstName
        findViewById<TextView>(ViewIds.topicName).text = topic.name
        findViewById<TextView>(ViewIds.paramName).text = param.name
        findViewById<ImageView>(ViewIds.paramIcon).setImageResource(param.measureIcon)
        bindGraph()
    }
}
