package local

class BackfillJob(val persistence: SqlDatabase) {

    // Writes an index entry for every remote document that has none; returns how many it wrote.
    fun backfill(): Int {
        // NOT IN skips paths that are already indexed, so a repeat run writes only new entries.
        return persistence.execute("INSERT INTO index_entries (path) SELECT path FROM remote_documents WHERE path NOT IN (SELECT path FROM index_entries)")
    }

    companion object {
        const val backfillDelay: Long = 60_000L
    }
}
