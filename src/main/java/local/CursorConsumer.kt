package local

import android.database.Cursor

/**
 * Reads one row at a time into [result], in the way that [kind] selects.
 */
class CursorConsumer(private val result: Array<Boolean?>, private val kind: Int) {

    /**
     * Only ever sets result[0]; it keeps its prior value when no row matches.
     */
    fun accept(row: Cursor) {
        // Kind 1 looks for the marker of the pending overlay migration.
        if (kind == 1 && row.getString(0) == "BUILD_OVERLAYS") {
            // Set to true and never back, so a later row cannot undo a match.
            result[0] = true
        }
    }
}
