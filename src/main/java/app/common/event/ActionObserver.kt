package app.common.event

import androidx.lifecycle.Observer

/**
 * An Observer that runs the given action with each value.
 */
class ActionObserver<T>(private val action: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        action(value)
    }
}
