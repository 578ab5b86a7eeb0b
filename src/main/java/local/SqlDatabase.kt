/*
 * Runs the local store on one SQLite database and builds its parts on it: remote documents, each
 * user's mutation queue and overlay cache, and the index manager, which is this database itself.
 * Reads go through query, and the caller reads and closes the cursor; writes go through execute,
 * which returns the changed row count.
 */
package local

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import auth.UserKey
import core.PendingTask
import java.util.function.Supplier
import model.ChangeBatch

/**
 * The local store on one SQLite database; the constructor creates its tables where missing.
 */
class SqlDatabase(val db: SQLiteDatabase) {

    init {
        // IF NOT EXISTS lets every open run these statements without touching existing tables or
        // rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS data_migrations (migration_name TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE IF NOT EXISTS mutation_queues (uid TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE IF NOT EXISTS mutations (uid TEXT, batch_id INTEGER, path TEXT, contents TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS remote_documents (path TEXT PRIMARY KEY, contents TEXT)")
        // The composite key makes a second save for the same user and path replace the first row.
        db.execSQL("CREATE TABLE IF NOT EXISTS document_overlays (uid TEXT, path TEXT, contents TEXT, PRIMARY KEY (uid, path))")
        db.execSQL("CREATE TABLE IF NOT EXISTS index_entries (path TEXT PRIMARY KEY)")
    }

    val remoteDocuments = RemoteDocuments(this)

    fun query(sql: String, vararg args: Any?): SqlQuery = SqlQuery(db, sql, args)

    // Returns how many rows the statement changed.
    fun execute(sql: String, vararg args: Any?): Int {
        // use closes the statement even when binding or execution throws.
        db.compileStatement(sql).use { statement ->
            args.forEachIndexed { index, arg -> DatabaseUtils.bindObjectToProgram(statement, index + 1, arg) }
            return statement.executeUpdateDelete()
        }
    }

    /**
     * Commits only when work returns normally; if it throws, setTransactionSuccessful is skipped,
     * endTransaction rolls back and the exception propagates.
     */
    fun <T> runTransaction(name: String, work: Supplier<T>): T {
        db.beginTransaction()
        try {
            val result = work.get()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    // The user's queued batches, in batch order.
    fun mutationQueue(user: UserKey, indexManager: Any?): PendingTask = object : PendingTask(this, null, indexManager) {
        override fun allBatches(): ArrayList<ChangeBatch> {
            val batches = LinkedHashMap<Int, ChangeBatch>()
            // Rows sorted by batch id and then by insertion gather per id in a LinkedHashMap, so
            // rows (3,a), (3,b), (5,a) give batch 3 {a, b} and then batch 5 {a}.
            query("SELECT batch_id, path, contents FROM mutations WHERE uid = ? ORDER BY batch_id, rowid", user.uid).startCursor().use { row ->
                while (row.moveToNext()) {
                    batches.getOrPut(row.getInt(0)) { ChangeBatch(row.getInt(0)) }.changes[row.getString(1)] = row.getString(2)
                }
            }
            return ArrayList(batches.values)
        }
    }

    // The indexes live in this database's index_entries table.
    fun indexManager(user: UserKey): SqlDatabase = this

    fun overlayCache(user: UserKey): OverlayCache = OverlayCache(this, user)
}
