/*
 * Mutable pending count paired with the listener to notify on drain.
 */
package codec

class PendingCounter(var pending: Int, val listener: DrainListener)
