/*
 * Holds a stream's state, a backoff that starts at one second, and any pending health check.
 */
package remote

import util.WorkQueue

class BaseStream(val workQueue: WorkQueue) {

    var state: StreamState = StreamState.Initial

    val backoff: Backoff = Backoff(1_000L)

    var healthCheck: Any? = null

    companion object {
        const val healthCheckDelay: Long = 10_000L
    }
}
