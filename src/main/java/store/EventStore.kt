package store

import java.util.function.Supplier

class EventStore {

    /**
     * The lock of runCritical guards this list, and EventUploader relies on it.
     */
    val events: MutableList<String> = ArrayList()

    // One caller at a time.
    fun <T> runCritical(work: Supplier<T>): T = synchronized(this) { work.get() }
}
