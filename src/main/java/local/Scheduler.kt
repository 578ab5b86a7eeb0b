/*
 * Holds a scheduler's collaborators, its run and task state, and its enabled flag.
 */
package local

class Scheduler(val store: Any?, val delegate: Any?, val queue: Any?, private val enabled: Boolean) {

    var hasRun: Boolean = false

    var scheduledTask: Any? = null

    fun isEnabled(): Boolean = enabled
}
