package app.common.event

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * Announces values to its observers; emit may be called from any thread.
 */
class EventEmitter<T> : MutableLiveData<T>() {
    fun emit(value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) setValue(value) else postValue(value)
    }
}
