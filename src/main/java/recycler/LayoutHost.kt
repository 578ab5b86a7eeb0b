/*
 * Reports how many children the wrapped ViewGroup currently holds.
 */
package recycler

import android.view.ViewGroup

class LayoutHost(private val group: ViewGroup) {

    fun childCount(): Int = group.childCount
}
