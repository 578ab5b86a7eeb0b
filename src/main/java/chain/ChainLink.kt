/*
 * Stores a next link and the action that trigger runs.
 */
package chain

class ChainLink(val next: Any?, private val action: Runnable) {

    fun trigger() {
        action.run()
    }
}
