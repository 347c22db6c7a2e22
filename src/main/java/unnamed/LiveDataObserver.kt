package unnamed

import androidx.lifecycle.Observer

/** Hands each value to [handler]; mode 1 skips null values. */
class LiveDataObserver(val mode: Int, val handler: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        if (mode != 1 || value != null) handler(value)
    }
}
