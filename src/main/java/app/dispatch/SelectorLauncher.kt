/*
 * Holds a credential result callback and hands back that same instance.
 */
package app.dispatch

import credentials.ResultCallback

class SelectorLauncher(private val callback: ResultCallback) {

    fun callback(): ResultCallback = callback
}
