package api

import com.google.android.gms.tasks.Task
import core.TaskSource

/**
 * Starts the work of a pending task against [TaskSource]; the caller hands it in.
 */
fun interface TaskFactory {

    /**
     * Gets the source the caller hands in and returns the task that the work started.
     */
    fun apply(source: TaskSource): Task<*>
}
