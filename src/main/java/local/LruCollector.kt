package local

class LruCollector(private val limit: Int) {

    // Removes the oldest-written remote documents past the limit; returns how many it removed.
    fun collect(store: DocumentStore): Int {
        // Keeps the limit rows with the highest rowid. E.g. limit 2 on rowids 1 to 5 deletes 1, 2
        // and 3. Limit 0 deletes every row, and in SQLite a negative limit keeps every row.
        return store.persistence.execute("DELETE FROM remote_documents WHERE rowid NOT IN (SELECT rowid FROM remote_documents ORDER BY rowid DESC LIMIT ?)", limit)
    }

    companion object {
        const val collectionDelay: Long = 300_000L
    }
}
