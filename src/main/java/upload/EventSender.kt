package upload

/**
 * Takes stored events to the backend; the caller hands it in.
 */
fun interface EventSender {

    /**
     * Gets a copy of the stored events, taken before they are cleared.
     */
    fun send(events: List<String>)
}
