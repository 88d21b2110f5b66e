package com.valsara.healthcard.activity.user

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.model.bean.UserItem
import app.cache.store.UserDaoKt.getUserDao
import app.common.live.LiveEvent
import app.common.live.TriggerLiveData
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserListViewModel(app: Application) : AndroidViewModel(app) {

    private val dao = getUserDao(app)
    private var userIds : Array<Long>? = null

    val state = LiveEvent()

    private val userObserver = TriggerLiveData<Long> {
        GlobalScope.launch {
            userIds = dao.getAllIds()
            state.fire(true)
        }
    }

    init {
        // Loads the ids once at start, before any insert, update or delete event arrives.
        userObserver.trigger(0)
        // observeForever has no lifecycle, so onCleared must remove each of these observers.
        dao.insertedIds.observeForever(userObserver)
        dao.updatedIds.observeForever(userObserver)
        dao.deletedIds.observeForever(userObserver)
    }

    override fun onCleared() {
        super.onCleared()
        dao.insertedIds.removeObserver(userObserver)
        dao.updatedIds.removeObserver(userObserver)
        dao.deletedIds.removeObserver(userObserver)
    }

    fun getUser(index : Int) : UserItem {
        // index must be below getCount(). Before the first load finishes, userIds is null and this
        // throws.
        return dao.getById(userIds!![index])!!
    }

    /**
     * Reports 0 until the first id load completes.
     */
    fun getCount() = (userIds?:(Array(0){0})).size
}
