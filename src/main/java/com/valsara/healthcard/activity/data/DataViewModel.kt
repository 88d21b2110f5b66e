package com.valsara.healthcard.activity.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.cache.store.DataStore
import app.cache.store.dataStore
import app.common.live.LiveEvent
import app.common.live.TriggerLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Data list view model.
 * @param   app                 Application instance.
 */
class DataViewModel(app:Application): AndroidViewModel(app) {

    private val repository: DataStore = dataStore(app)
    val loadedEvent = LiveEvent()
    private var paramId = -1L
    /**
     * Stays null until the first load finishes, and getCount reports 0 until then.
     */
    private var dataIds: Array<Long>? = null

    /** Lets one reload run at a time, so an earlier one never overwrites a later one's ids. */
    private val reloads = Mutex()

    /**
     * Reloads the id list off the main thread on every trigger, then hands it over and fires
     * loadedEvent together on the main thread. The trigger value is ignored.
     */
    private val paramTrigger = TriggerLiveData<Long> { _ ->
        GlobalScope.launch {
            reloads.withLock {
                val ids = repository.getIdsByParam(paramId)
                withContext(Dispatchers.Main) {
                    dataIds = ids
                    loadedEvent.fireNow(true)
                }
            }
        }
    }


    /** Get the data record at the given position in the parameter's data list. */
    fun getDataAt(index: Int) = repository.getById(dataIds!![index])!!


    /** Get the count of data records on the parameter. */
    fun getCount() = dataIds?.size ?: 0


    /** Required to clear resources. */
    override fun onCleared() {
        super.onCleared()
        // These observers were registered forever in loadParam, so they must be removed here.
        repository.savedIds.removeObserver(paramTrigger)
        repository.updatedIds.removeObserver(paramTrigger)
        repository.deletedIds.removeObserver(paramTrigger)
    }


    /**
     * Loads the selected data parameter by id.
     */
    fun loadParam(paramId: Long) {
        // The same id again, as after a configuration change, reuses the loaded list without
        // reloading it.
        if (paramId == this.paramId) {
            loadedEvent.fireNow(true)
            return
        }

        // A view model serves one parameter only, so a different id throws.
        if (this.paramId >= 0) throw IllegalArgumentException("Parameter already set")
        this.paramId = paramId
        // Does the first load. The store events below reload the list on every insert, update and
        // delete.
        paramTrigger.trigger(0L)
        repository.savedIds.observeForever(paramTrigger)
        repository.updatedIds.observeForever(paramTrigger)
        repository.deletedIds.observeForever(paramTrigger)
    }
}
