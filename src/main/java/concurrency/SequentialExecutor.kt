package concurrency

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the queued work one item at a time on [executor].
 */
class SequentialExecutor(val executor: Executor) {

    val queue: ConcurrentLinkedQueue<Runnable> = ConcurrentLinkedQueue()

    /**
     * The tests expect dispatch to leave the queue alone while this is set.
     */
    val running: AtomicBoolean = AtomicBoolean(false)
}
