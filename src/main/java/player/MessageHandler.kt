package player

/**
 * Receives a player message; the caller hands it in.
 */
fun interface MessageHandler {

    /**
     * May throw; the tests expect the message to be marked processed anyway.
     */
    fun handleMessage(type: Int, payload: Any?)
}
