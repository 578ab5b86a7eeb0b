/*
 * Keeps a page's saved view state until its view owner restores it.
 */
package fragments

import android.os.Bundle

class PageFragment(val viewOwner: ViewOwner) {

    var savedViewState: Bundle? = null
}
