/*
 * Checks that DispatchRunnable, given a target object and an integer case, runs the matching job.
 * The jobs are finishing a PendingTask's completion, backfilling the index, collecting old
 * documents and migrating overlays, and a spent delayed task must be rejected. Each test seeds an
 * in-memory SQLite database through SqlDatabase, calls run() directly, then reads tables back as
 * strings with rows(). Rescheduling is checked through the remaining delay of the ScheduledFuture
 * that a DelayedTaskState holds.
 */
package app.dispatch

import android.database.sqlite.SQLiteDatabase
import com.google.android.gms.tasks.TaskCompletionSource
import core.PendingTask
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import local.BackfillJob
import local.DocumentStore
import local.LruCollector
import local.Scheduler
import local.SqlDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import remote.Backend
import remote.RemoteCoordinator
import scheduling.DelayedTaskState
import util.DelayKind
import util.WorkQueue

@RunWith(RobolectricTestRunner::class)
class DispatchStoreTest {

    private val database = SqlDatabase(SQLiteDatabase.create(null))
    private val queue = WorkQueue()

    /**
     * Renders each row as its columns joined by "=", with SQL NULL as the text null, so a row (u1,
     * a, a2) becomes "u1=a=a2".
     */
    private fun rows(sql: String): List<String> = database.query(sql).startCursor().use { row ->
        val found = ArrayList<String>()
        while (row.moveToNext()) found.add((0 until row.columnCount).joinToString("=") { row.getString(it) ?: "null" })
        found
    }

    private fun documents(vararg paths: String) = paths.forEach { database.execute("INSERT INTO remote_documents VALUES (?, ?)", it, "$it-0") }

    /**
     * Fails with a cast error unless state is a DelayedTaskState whose handle is a
     * ScheduledFuture, so a job that did not reschedule fails here.
     */
    private fun delayOf(state: Any?) = ((state as DelayedTaskState).handle as ScheduledFuture<*>).getDelay(TimeUnit.MILLISECONDS)

    @Test
    fun pendingTaskFinishesWithItsFactoryTask() {
        val backend = Backend()
        // Runs once with a result and once with a failure, and the completion must end holding
        // that very object in each case.
        for (outcome in listOf<Any>(backend, IOException("offline"))) {
            val pending = PendingTask(RemoteCoordinator(backend), api.TaskFactory { source ->
                TaskCompletionSource<Any?>().apply { if (outcome is IOException) trySetException(outcome) else trySetResult(source.backend) }.task
            }, queue)
            val done = CountDownLatch(1)
            pending.completion.task.addOnCompleteListener({ it.run() }, { done.countDown() })
            DispatchRunnable(pending, 1).run()
            assertTrue(done.await(5, TimeUnit.SECONDS))
            assertSame(outcome, pending.completion.task.exception ?: pending.completion.task.result)
        }
    }

    @Test
    fun backfillIndexesNewDocumentsAndReschedules() {
        documents("a", "b")
        // Path a is already indexed, so only b is new and the log must report one document
        // written.
        database.execute("INSERT INTO index_entries VALUES ('a')")
        val state = DelayedTaskState(BackfillJob(database), queue, null)
        DispatchRunnable(state, 2).run()
        assertEquals(listOf("a", "b"), rows("SELECT path FROM index_entries ORDER BY path"))
        assertEquals("Documents written: 1", ShadowLog.getLogsForTag("IndexBackfiller").single().msg)
        // The job must have rescheduled itself with a positive delay no longer than
        // BackfillJob.backfillDelay.
        assertTrue(delayOf(state.task) in 1..BackfillJob.backfillDelay)
    }

    @Test
    fun garbageCollectionKeepsTheNewestAndReschedules() {
        documents("old", "mid", "new")
        // With LruCollector(2) and three documents, the oldest by rowid, old, is expected to go.
        val scheduler = Scheduler(DocumentStore(database), LruCollector(2), queue, true)
        DispatchRunnable(scheduler, 3).run()
        assertEquals(listOf("mid", "new"), rows("SELECT path FROM remote_documents ORDER BY rowid"))
        assertTrue(scheduler.hasRun)
        assertTrue(delayOf(scheduler.scheduledTask) in 1..LruCollector.collectionDelay)
    }

    @Test
    fun overlayMigrationRunsOnlyWithItsMarker() {
        documents("a", "c")
        database.execute("INSERT INTO mutation_queues VALUES ('u1')")
        // Queue u1 has batches 1 and 2 for a, and only batch 2's contents are expected; u2 has no
        // mutation_queues row and yields no overlay.
        database.execute("INSERT INTO mutations VALUES ('u1', 2, 'a', 'a2'), ('u1', 2, 'b', 'b2'), ('u1', 1, 'a', 'a1'), ('u2', 1, 'c', 'c1')")
        DispatchRunnable(OverlayMigrator(database), 4).run()
        // Without the BUILD_OVERLAYS row in data_migrations the migrator writes nothing.
        assertEquals(listOf<String>(), rows("SELECT * FROM document_overlays"))

        database.execute("INSERT INTO data_migrations VALUES ('BUILD_OVERLAYS')")
        DispatchRunnable(OverlayMigrator(database), 4).run()
        assertEquals(listOf("u1=a=a2", "u1=b=b2"), rows("SELECT * FROM document_overlays ORDER BY path"))
        assertEquals(listOf<String>(), rows("SELECT * FROM data_migrations"))
    }

    @Test
    fun delayedTaskRunsOnceOnTheQueueThread() {
        val ran = CountDownLatch(1)
        var thread: Thread? = null
        val state = queue.schedule(DelayKind.HEALTH_CHECK_TIMEOUT, 0L) {
            thread = Thread.currentThread()
            ran.countDown()
        }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        assertEquals("WorkQueue", thread!!.name)
        // Once the delayed task has run, its handle is null, and dispatching the spent state must
        // throw IllegalStateException.
        assertNull(state.handle)
        assertThrows(IllegalStateException::class.java) { DispatchRunnable(state, 10).run() }
    }
}
