/*
 * Logs media errors at error level, with an optional throwable.
 */
package media

import android.util.Log

object MediaLog {

    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
