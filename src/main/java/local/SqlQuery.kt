/*
 * Runs a stored SQL query with every argument passed as a string, either returning a raw cursor or
 * feeding each row to a CursorConsumer and closing the cursor itself.
 */
package local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

class SqlQuery(private val db: SQLiteDatabase, private val sql: String, private val args: Array<out Any?>) {

    // The caller closes the cursor.
    fun startCursor(): Cursor = db.rawQuery(sql, args.map { it?.toString() }.toTypedArray())

    fun forEachRow(consumer: CursorConsumer) {
        startCursor().use { row ->
            while (row.moveToNext()) {
                consumer.accept(row)
            }
        }
    }
}
