package local

class RemoteDocuments(private val database: SqlDatabase) {

    // Every key is in the result, with null where no document is stored.
    fun getAll(keys: Collection<*>): Map<String, String?> {
        val documents = LinkedHashMap<String, String?>()
        // One query per key; duplicate keys give a single entry, and an empty collection gives an
        // empty map.
        for (key in keys) {
            // path is the primary key, so at most one row matches.
            database.query("SELECT contents FROM remote_documents WHERE path = ?", key).startCursor().use { row ->
                documents[key as String] = if (row.moveToFirst()) row.getString(0) else null
            }
        }
        return documents
    }
}
