package example

import android.database.sqlite.SQLiteDatabase
import app.dispatch.DispatchRunnable
import app.dispatch.OverlayMigrator
import app.util.AndroidUtils
import java.security.Security
import keystore.DeviceKeyStoreProvider
import local.SqlDatabase
import model.PreferenceQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs a few jobs on input made here, with Robolectric as the Android host, and prints what came
 * back. Not a test: it asserts nothing and the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        println("Sorted: " + AndroidUtils.toSortedMap(mapOf("b" to 1, "a" to mapOf("z" to arrayOf(1, 2), "y" to null))))

        // The device has its keystore installed; Robolectric does not.
        Security.addProvider(DeviceKeyStoreProvider())
        println("Fake crypto cipher: " + (AndroidUtils.createFakeCryptoWrapper()?.cipher as javax.crypto.Cipher?)?.algorithm)

        val db = SQLiteDatabase.create(null)
        val database = SqlDatabase(db)
        // Without this BUILD_OVERLAYS row the migrator writes nothing.
        database.execute("INSERT INTO data_migrations VALUES (?)", "BUILD_OVERLAYS")
        database.execute("INSERT INTO mutation_queues VALUES (?)", "alice")
        database.execute("INSERT INTO remote_documents VALUES (?, ?)", "rooms/1", "{\"name\":\"old\"}")
        database.execute("INSERT INTO mutations VALUES (?, ?, ?, ?)", "alice", 1, "rooms/1", "{\"name\":\"new\"}")
        // The only queue's mutation of rooms/1 should come out as its overlay.
        DispatchRunnable(OverlayMigrator(database), 4).run()
        database.query("SELECT uid, path, contents FROM document_overlays").startCursor().use { row ->
            while (row.moveToNext()) println("Overlay: ${row.getString(0)} ${row.getString(1)} ${row.getString(2)}")
        }
        // Closing the in-memory database drops its rows.
        db.close()

        // Mode 0 is Context.MODE_PRIVATE.
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("example", 0)
        val queue = PreferenceQueue(preferences, "recent", ";")
        queue.items.addAll(listOf("first", "second"))
        DispatchRunnable(queue, 17).run()
        println("Saved queue: " + preferences.getString("recent", null))
    }
}
