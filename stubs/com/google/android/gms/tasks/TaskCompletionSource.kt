// Stand-in for Google Play services' TaskCompletionSource (not served by Maven Central): the
// producer's side of a Task.
package com.google.android.gms.tasks

class TaskCompletionSource<T> {

    val task: Task<T> = Task()

    fun trySetResult(result: T?): Boolean = task.complete(result, null)

    fun trySetException(exception: Exception): Boolean = task.complete(null, exception)
}
