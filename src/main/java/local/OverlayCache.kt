/*
 * Stores each document's computed overlay for one user; a later save for the same user and path
 * replaces the earlier row.
 */
package local

import auth.UserKey

class OverlayCache(private val database: SqlDatabase, private val user: UserKey) {

    fun save(path: String, contents: String?) {
        database.execute("INSERT OR REPLACE INTO document_overlays (uid, path, contents) VALUES (?, ?, ?)", user.uid, path, contents)
    }
}
