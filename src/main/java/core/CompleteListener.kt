package core

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class CompleteListener(private val kind: Int, private val pending: PendingTask, private val source: TaskSource) : OnCompleteListener<Any?> {

    /**
     * Other kinds leave the pending task unfinished.
     */
    override fun onComplete(task: Task<Any?>) {
        // Kind 0 finishes the pending task with the outcome of the task it started.
        if (kind == 0) {
            val error = task.exception
            // getResult throws on a failed task, so the result is read only when there is no
            // exception.
            if (error == null) {
                // trySet does nothing on a completion that is already finished, so a second
                // outcome is dropped without throwing.
                pending.completion.trySetResult(task.result)
            } else {
                pending.completion.trySetException(error)
            }
        }
    }
}
