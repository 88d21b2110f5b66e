package app.common.live

import androidx.lifecycle.Observer

/**
 * An Observer that runs its action on each change, or at once through trigger.
 */
class TriggerLiveData<T>(private val action: (T) -> Unit) : Observer<T> {
    fun trigger(value: T) {
        action(value)
    }

    override fun onChanged(value: T) {
        action(value)
    }
}
