/*
 * Single-method callback that PendingCounter holds for when its count drains.
 */
package codec

fun interface DrainListener {

    fun onDrained()
}
