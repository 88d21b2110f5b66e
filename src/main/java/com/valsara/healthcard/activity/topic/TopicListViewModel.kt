package com.valsara.healthcard.activity.topic

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.common.live.LiveEvent
import app.common.live.TriggerLiveData
import app.model.bean.TopicItem
import app.cache.store.TopicDaoKt.getTopicDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class TopicListViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = getTopicDao(app)
    private var topicIds: Array<Long>? = null
    val refreshState = LiveEvent()
    private var userId = -1L

    // One reload at a time, so an earlier one never overwrites a later one's ids.
    private val reloads = Mutex()

    // Reloads the user's topic ids in the background whenever the topic table changes.
    private val topicObserver: TriggerLiveData<Long> = TriggerLiveData {
        // The ids are read from the database off the main thread, using userId as it is when the
        // job runs.
        GlobalScope.launch {
            reloads.withLock {
                val ids = repository.getIdsByUser(userId)
                // The list takes the ids on the main thread, together with the refresh.
                withContext(Dispatchers.Main) {
                    topicIds = ids
                    refreshState.setValue(true)
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        repository.insertedIds.removeObserver(topicObserver)
        repository.updatedIds.removeObserver(topicObserver)
        repository.deletedIds.removeObserver(topicObserver)
    }

    fun getTopic(index: Int): TopicItem {
        // The index must be below topicCount, and !! throws if the id no longer has a row.
        return repository.getById(topicIds!![index])!!
    }

    val topicCount: Int
        get() = if (topicIds == null) {
            0
        } else {
            topicIds!!.size
        }

    fun setUserId(userId: Long) {
        // For the same user nothing is reloaded; listeners are just told to refresh again.
        if (userId == this.userId) {
            refreshState.setValue(true)
            return
        }
        // The user can be set only once; a different id afterwards throws.
        require(this.userId < 0) { "User already set" }
        this.userId = userId
        // Initial load before listening for changes.
        topicObserver.onChanged(0L)
        repository.insertedIds.observeForever(topicObserver)
        repository.updatedIds.observeForever(topicObserver)
        repository.deletedIds.observeForever(topicObserver)
    }
}
