package scroll

import android.view.View
import android.view.ViewGroup

/**
 * Vertical edges of the children laid out in [group].
 */
class EdgeHelper(private val group: ViewGroup) {

    /**
     * Uses the view's own edges, without margins or decorations.
     */
    fun decoratedStart(view: View): Int = view.top

    fun decoratedEnd(view: View): Int = view.bottom

    /**
     * The height inside the padding: height 100 with 8 top and 12 bottom gives 80.
     */
    fun totalSpace(): Int = group.height - group.paddingTop - group.paddingBottom
}
