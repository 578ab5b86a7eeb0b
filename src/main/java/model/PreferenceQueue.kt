/*
 * Keeps queued string items with the preferences, key and separator used to save them.
 */
package model

import java.util.ArrayDeque

class PreferenceQueue(val preferences: Any?, val key: Any?, val separator: Any?) {

    val items: ArrayDeque<String> = ArrayDeque()
}
