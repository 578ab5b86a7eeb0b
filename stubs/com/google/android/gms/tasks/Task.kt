// Stand-in for Google Play services' Task (not served by Maven Central): a result or an
// exception that arrives once, handed to each listener on the executor it gave.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

class Task<T> {

    private val listeners = ArrayList<Pair<Executor, OnCompleteListener<T>>>()

    var isComplete: Boolean = false
        private set

    /**
     * Null while pending or failed here; Play services' getResult throws instead.
     */
    var result: T? = null
        private set

    var exception: Exception? = null
        private set

    val isSuccessful: Boolean
        get() = isComplete && exception == null

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        val done = synchronized(this) {
            if (!isComplete) listeners.add(executor to listener)
            isComplete
        }
        if (done) executor.execute { listener.onComplete(this) }
        return this
    }

    // False when the task was already complete.
    internal fun complete(value: T?, error: Exception?): Boolean {
        val waiting = synchronized(this) {
            if (isComplete) return false
            result = value
            exception = error
            isComplete = true
            ArrayList(listeners)
        }
        for ((executor, listener) in waiting) executor.execute { listener.onComplete(this) }
        return true
    }
}
