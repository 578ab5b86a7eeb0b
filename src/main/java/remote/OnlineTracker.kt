/*
 * Holds an online state code and a timer, and logs offline warnings under a fixed tag.
 */
package remote

import android.util.Log

class OnlineTracker {

    var timer: Any? = null

    var state: Int = 0

    fun warnOffline(message: String) {
        Log.w("OnlineTracker", message)
    }

    fun updateState(state: Int) {
        this.state = state
    }
}
