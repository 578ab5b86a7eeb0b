package core

import com.google.android.gms.tasks.TaskCompletionSource
import model.ChangeBatch

/**
 * Work waiting to run through [factory] against [remote] on [queue]; [completion] gets its outcome.
 */
open class PendingTask(val remote: Any?, val factory: Any?, val queue: Any?) {

    /**
     * One source per pending task; its Task finishes at most once.
     */
    val completion: TaskCompletionSource<Any?> = TaskCompletionSource()

    // A mutation queue's batches, in batch order.
    open fun allBatches(): ArrayList<ChangeBatch> = ArrayList()
}
