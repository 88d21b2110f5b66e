/*
 * Holds the ordered user ids for a list and reloads them whenever the DAO reports inserted,
 * updated or deleted ids, then fires state so the list redraws. Items are fetched from the DAO by
 * position on demand instead of being cached.
 */
package com.valsara.healthcard.activity.user

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.model.bean.UserItem
import app.cache.store.UserDaoKt.getUserDao
import app.common.live.LiveEvent
import app.common.live.TriggerLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class UserListViewModel(app: Application) : AndroidViewModel(app) {

    private val dao = getUserDao(app)
    /**
     * This is null until the first reload finishes, and getCount reports 0 until then.
     */
    private var userIds : Array<Long>? = null

    val state = LiveEvent()

    // One reload at a time, so an earlier one never overwrites a later one's ids.
    private val reloads = Mutex()

    // The ids are read off the main thread and taken on it, together with the state change.
    private val userObserver = TriggerLiveData<Long> {
        GlobalScope.launch {
            reloads.withLock {
                val ids = dao.getAllIds()
                withContext(Dispatchers.Main) {
                    userIds = ids
                    state.fireNow(true)
                }
            }
        }
    }

    init {
        // Starts the first load without waiting for any DAO change.
        userObserver.trigger(0)
        dao.insertedIds.observeForever(userObserver)
        dao.updatedIds.observeForever(userObserver)
        dao.deletedIds.observeForever(userObserver)
    }

    /**
     * Observers added with observeForever are not bound to a lifecycle, so they must be removed
     * here or the DAO's LiveData keeps this view model reachable.
     */
    override fun onCleared() {
        super.onCleared()
        dao.insertedIds.removeObserver(userObserver)
        dao.updatedIds.removeObserver(userObserver)
        dao.deletedIds.removeObserver(userObserver)
    }

    fun getUser(index : Int) : UserItem {
        // The index must be below getCount, and each call queries the DAO on the calling thread.
        return dao.getById(userIds!![index])!!
    }

    fun getCount() = userIds?.size ?: 0
}
