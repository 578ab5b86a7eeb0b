package util

import app.dispatch.DispatchRunnable
import checks.Checks
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import scheduling.DelayedTaskState

/**
 * One queue thread that runs all work handed to [executor] and every delayed task, in order.
 */
class WorkQueue {

    /**
     * Volatile so that threads other than the queue thread see the recorded thread.
     */
    @Volatile
    private var thread: Thread? = null

    /**
     * A single-thread executor, so queued work and delayed tasks never overlap.
     */
    private val service: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "WorkQueue").also {
            // Daemon, so an idle queue does not keep the JVM alive.
            it.isDaemon = true
            // Recorded when the executor creates its thread, which is null until the first task;
            // checkOnQueueThread fails before then.
            thread = it
        }
    }

    val executor: Executor = service

    /**
     * Runs [task] on the queue thread after [delay] milliseconds. The handle is stored before the
     * delayed task can read it: on the queue thread nothing else runs meanwhile, and elsewhere the
     * scheduling itself is done on the queue thread.
     */
    fun schedule(kind: DelayKind, delay: Long, task: Runnable): DelayedTaskState {
        val state = DelayedTaskState(this, null, task)
        val arm = Runnable {
            state.handle = service.schedule(DispatchRunnable(state, 10), delay, TimeUnit.MILLISECONDS)
        }
        // On the queue thread, waiting on a submit would deadlock, since the only thread would
        // wait for itself.
        if (Thread.currentThread() === thread) {
            arm.run()
        } else {
            // get() blocks until the handle is stored and rethrows any failure as
            // ExecutionException.
            service.submit(arm).get()
        }
        return state
    }

    fun checkOnQueueThread() {
        Checks.verify("Not on the WorkQueue thread: ${Thread.currentThread().name}", Thread.currentThread() === thread)
    }
}
