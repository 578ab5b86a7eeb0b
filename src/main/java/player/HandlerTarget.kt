package player

/**
 * One message for [target]; a sender can wait until it is processed.
 */
class HandlerTarget(val target: MessageHandler, val type: Int, val payload: Any?) {

    /**
     * A waiting sender reads this; only markProcessed writes it.
     */
    var isProcessed: Boolean = false
        private set

    /**
     * notifyAll needs this object's monitor; waiters wake whether the value is true or false.
     */
    @Synchronized
    fun markProcessed(processed: Boolean) {
        isProcessed = processed
        (this as Object).notifyAll()
    }
}
