/*
 * Writes each message as a warning under one fixed tag.
 */
package logging

import android.util.Log

class Logger(private val tag: String) {

    fun log(message: String) {
        Log.w(tag, message)
    }
}
