package channels

/**
 * Takes a call's result back to its caller, who hands it in.
 */
interface ResultSink {

    /**
     * May receive null; the tests expect an empty result to arrive as null.
     */
    fun success(result: Any?)
}
