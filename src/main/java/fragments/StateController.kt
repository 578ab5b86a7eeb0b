package fragments

import android.os.Bundle

class StateController {

    // The state last restored, kept for the views that read it.
    var restoredState: Bundle? = null
        private set

    /**
     * Null is stored too, which clears any earlier state.
     */
    fun restore(state: Bundle?) {
        restoredState = state
    }
}
