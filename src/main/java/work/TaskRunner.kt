/*
 * Holds a runner's pending tasks and any failure it has recorded.
 */
package work

class TaskRunner {

    val pendingTasks: MutableList<Any?> = ArrayList()

    var failure: Throwable? = null
}
