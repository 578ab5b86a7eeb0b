/*
 * Reports the fixed item count given at construction.
 */
package recycler

class RecyclerState(private val items: Int) {

    fun itemCount(): Int = items
}
