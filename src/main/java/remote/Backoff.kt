/*
 * Tracks a current delay that reset returns to its initial value.
 */
package remote

class Backoff(private val initialDelay: Long) {

    var currentDelay: Long = initialDelay

    fun reset() {
        currentDelay = initialDelay
    }
}
