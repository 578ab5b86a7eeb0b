/*
 * Throws IllegalStateException, prefixed "Hard assert failed", when the condition is false.
 */
package checks

object Checks {

    fun verify(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException("Hard assert failed: $message")
        }
    }
}
