package app.common.live

import androidx.lifecycle.MutableLiveData

/**
 * A Boolean event: fire posts it from any thread, fireNow sets it on the main thread.
 */
class LiveEvent : MutableLiveData<Boolean>() {
    fun fire(value: Boolean) {
        postValue(value)
    }

    fun fireNow(value: Boolean) {
        setValue(value)
    }
}
