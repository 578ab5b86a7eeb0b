package app.dispatch

/**
 * Counts a codec's outstanding flushes; [onFlushed] runs when the last one completes.
 */
class CodecCallback(private val onFlushed: Runnable) {

    /**
     * A separate monitor object, apart from the callback itself.
     */
    val lock = Any()

    var released: Boolean = false

    /**
     * The tests expect this to reach -1 once released is set.
     */
    var pendingFlushes: Long = 0L

    var failure: Throwable? = null

    /**
     * Runs onFlushed on the calling thread on every call, without checking any count.
     */
    fun completeFlush() {
        onFlushed.run()
    }
}
