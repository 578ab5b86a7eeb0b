/*
 * Runs one of many unrelated small jobs as a Runnable: the constructor stores a kind number and a
 * target object, and run() casts the target to the type that kind expects and does that job.
 * Several kinds re-post work for later: kinds 2 and 3 schedule a new instance of the same kind on
 * a WorkQueue, and kind 14 hands a new instance to an executor. Kinds 0, 8, 14, 17 and 19 read or
 * change counters, flags or collections on the target, and some of them use locks or atomics to do
 * it. Any kind number without its own branch, including the 29 set by the HandlerTarget
 * constructor, falls to the message-delivery branch.
 */
package app.dispatch

import api.DispatchSupplier
import api.PairSupplier
import api.TaskFactory

import auth.UserKey

import chain.ChainLink

import channels.ResultSink

import checks.Checks

import codec.PendingCounter

import components.ActivityHost
import components.PendingAction

import concurrency.SequentialExecutor

import connectivity.ConnectivityReceiver

import core.CompleteListener
import core.PendingTask
import core.TaskSource

import credentials.ResultCallback

import engine.EngineHolder

import errors.CredentialError

import local.BackfillJob
import local.CursorConsumer
import local.DocumentStore
import local.LruCollector
import local.Scheduler
import local.SqlDatabase

import logging.DebugLog

import media.MediaLog

import meta.MetaToken

import model.PreferenceQueue

import network.NetworkInfo

import remote.Backend
import remote.BaseStream
import remote.OnlineTracker
import remote.RemoteCoordinator
import remote.StreamState
import remote.StreamTask

import scheduling.DelayedTaskState

import services.DocumentsView
import services.EventSubscription
import services.MessagingIntentHandler

import store.EventStore

import streams.StreamCallbacks

import tasks.QueuedTask

import upload.EventUploader

import util.DelayKind
import util.WorkQueue

import work.TaskRunner

import android.content.SharedPreferences
import android.database.Cursor
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import fragments.PageFragment
import fragments.PageHost
import fragments.ViewOwner

import java.util.HashSet
import java.util.concurrent.ScheduledFuture

import player.HandlerTarget
import player.PlaybackFailure
import player.PlaybackLoop

/**
 * Runnable that performs one of several small tasks, selected by [kind], on [target].
 */
class DispatchRunnable : Runnable {
    /**
     * Chooses the branch in run(). Values 0 through 28 have their own branches, and every other
     * value goes to the else branch.
     */
    @JvmField
    val kind: Int

    /**
     * Each branch casts this to its own expected type, so a target of the wrong type for its kind
     * fails with ClassCastException when run() is called.
     */
    @JvmField
    val target: Any?

    constructor(entry: Map.Entry<*, *>?, token: MetaToken?) : super() {
        // The token is not stored. Only the entry is kept, for kind 28.
        this.kind = 28
        this.target = entry
    }

    constructor(loop: PlaybackLoop?, message: HandlerTarget?) : super() {
        this.kind = 29
        // The loop argument is dropped. Kind 29 has no branch of its own, so the stored message
        // goes to the else branch.
        this.target = message
    }

    constructor(target: Any?, kind: Int) : super() {
        this.kind = kind
        this.target = target
    }

    override fun run() {
        val obj = target
        when (kind) {
            0 -> {
                // The flush counter is read and changed while holding callback.lock, and nothing
                // changes once the callback is released. Only an exact drop to zero completes the
                // flush, and a negative count records an IllegalStateException as the failure.
                val callback = obj as CodecCallback
                val lock = callback.lock
                synchronized(lock) {
                    if (!callback.released) {
                        callback.pendingFlushes -= 1L
                        val remaining = callback.pendingFlushes
                        if (remaining <= 0L) {
                            if (remaining < 0L) {
                                val error = IllegalStateException()
                                synchronized(callback.lock) {
                                    callback.failure = error
                                }
                            } else {
                                callback.completeFlush()
                            }
                        }
                    }
                }
            }
            1 -> {
                val pending = obj as PendingTask
                val coordinator = pending.remote as RemoteCoordinator
                // The factory's task completes on the queue's executor, and the listener gets both
                // the pending task and the source made from the coordinator's backend.
                val source = TaskSource(coordinator.backend as Backend)
                ((pending.factory as TaskFactory).apply(source) as Task<Any?>).addOnCompleteListener(
                    (pending.queue as WorkQueue).executor, CompleteListener(0, pending, source)
                )
            }
            2 -> {
                val state = obj as DelayedTaskState
                val backfill = state.owner as BackfillJob
                // After the transaction logs its result, the job schedules a new kind-2 runnable
                // for the same state, so each run arms the next one and replaces state.task.
                val written = backfill.persistence.runTransaction("Backfill Indexes", DispatchSupplier(backfill, 7))
                DebugLog.write(1, "IndexBackfiller", "Documents written: %s", written)
                val delay = BackfillJob.backfillDelay
                state.task = (state.handle as WorkQueue).schedule(DelayKind.INDEX_BACKFILL, delay, DispatchRunnable(state, 2))
            }
            3 -> {
                val scheduler = obj as Scheduler
                val store = scheduler.store as DocumentStore
                val collector = scheduler.delegate as LruCollector
                // The scheduler is marked as run before the next kind-3 collection is scheduled
                // with the same scheduler object.
                val results = store.persistence.runTransaction("Collect garbage", PairSupplier(2, store, collector))
                scheduler.hasRun = true
                val delay = LruCollector.collectionDelay
                scheduler.scheduledTask = (scheduler.queue as WorkQueue).schedule(DelayKind.GARBAGE_COLLECTION, delay, DispatchRunnable(scheduler, 3))
            }
            4 -> {
                val migrator = obj as OverlayMigrator
                // A one-element array lets the row consumer set the flag from inside its callback.
                // The overlay rebuild runs only if the flag is true after the scan.
                val pendingMigration = arrayOf<Boolean?>(false)
                val database = migrator.database as SqlDatabase
                database.query("SELECT migration_name FROM data_migrations").forEachRow(CursorConsumer(pendingMigration, 1))
                if (pendingMigration[0]!!) {
                    val userIds = HashSet<String>()
                    val cursor: Cursor = database.query("SELECT DISTINCT uid FROM mutation_queues").startCursor()
                    // If reading rows throws, the cursor is still closed and any close failure is
                    // attached as suppressed before the original error is rethrown. On success the
                    // cursor is closed right after the loop.
                    try {
                        while (cursor.moveToNext()) {
                            userIds.add(cursor.getString(0))
                        }
                    } catch (t: Throwable) {
                        try {
                            cursor.close()
                        } catch (suppressed: Throwable) {
                            t.addSuppressed(suppressed)
                        }
                        throw t
                    }
                    cursor.close()
                    val documents = database.remoteDocuments
                    for (uid in userIds) {
                        val user = UserKey(uid)
                        val queue = database.mutationQueue(user, database.indexManager(user))
                        // Keys from all batches go into one set, so a key used by several batches
                        // is fetched and recalculated only once for each user.
                        val keys = HashSet<Any?>()
                        for (batch in queue.allBatches()) {
                            keys.addAll(batch.keys())
                        }
                        val overlays = database.overlayCache(user)
                        DocumentsView(documents, queue, overlays, database.indexManager(user), 3).recalculateOverlays(documents.getAll(keys))
                    }
                    // The migration row is removed only after every user's overlays have been
                    // recalculated.
                    database.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
            5 -> {
                val runner = obj as TaskRunner
                val pendingTasks = runner.pendingTasks
                // The head task runs before it is removed, so a task that throws is left at index
                // 0. The loop also stops as soon as the runner has a failure.
                while (!pendingTasks.isEmpty() && runner.failure == null) {
                    (pendingTasks[0] as QueuedTask).action.run()
                    pendingTasks.removeAt(0)
                }
            }
            6 -> {
                val stream = (obj as StreamCallbacks).stream as BaseStream
                val simpleName = stream.javaClass.simpleName
                DebugLog.write(1, simpleName, "(%x) Stream is open", System.identityHashCode(stream))
                // Opening the stream resets backoff. A health check is scheduled only if none is
                // pending, so a repeated open does not stack timers.
                stream.state = StreamState.Open
                stream.backoff.reset()
                if (stream.healthCheck == null) {
                    stream.healthCheck = stream.workQueue.schedule(DelayKind.HEALTH_CHECK_TIMEOUT, BaseStream.healthCheckDelay, StreamTask(stream, 1))
                }
            }
            7 -> {
                val tracker = obj as OnlineTracker
                // The timer reference is cleared first because this timer has already fired. The
                // check expects state 1 (waiting), and afterwards the tracker moves to state 3.
                tracker.timer = null
                Checks.verify("Timer should be canceled if we transitioned to a different state.",
                    tracker.state == 1)
                tracker.warnOffline("Backend didn't respond within 10 seconds\n")
                tracker.updateState(3)
            }
            8 -> {
                val counter = obj as PendingCounter
                // Each run lowers pending by one. The listener hears about it only when pending
                // reaches exactly zero, and a negative result throws with that value as the
                // message. For example, pending 1 becomes 0 and onDrained is called.
                val value = counter.pending - 1
                counter.pending = value
                if (value <= 0) {
                    if (value < 0) {
                        throw IllegalStateException(counter.pending.toString())
                    }
                    counter.listener.onDrained()
                }
            }
            9 -> {
                val error = obj as Throwable?
                if (error is OutOfMemoryError) {
                    val outOfMemoryError: Throwable = OutOfMemoryError("Firestore (25.1.4) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.")
                    outOfMemoryError.initCause(error)
                    throw outOfMemoryError
                }
                throw RuntimeException("Internal error in Cloud Firestore (25.1.4).", error)
            }
            10 -> {
                val state = obj as DelayedTaskState
                (state.owner as WorkQueue).checkOnQueueThread()
                if ((state.handle as ScheduledFuture<*>?) != null) {
                    state.markDone()
                    (state.task as Runnable).run()
                }
            }
            11 -> {
                val receiver = obj as ConnectivityReceiver
                val sink = receiver.sink
                val manager = receiver.connectivity.connectivityManager as ConnectivityManager
                // The sink gets the capability types of the currently active network.
                sink.success(NetworkInfo.capabilityTypes(manager.getNetworkCapabilities(manager.activeNetwork)))
            }
            12 -> {
                val callback = obj as ResultCallback
                // Completes the callback with a null result.
                callback.onResult(null)
            }
            13 -> {
                (obj as SelectorLauncher).callback()
                    .onError(CredentialError("Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.",
                        2))
            }
            14 -> {
                val serial = obj as SequentialExecutor
                val executor = serial.executor
                val concurrentLinkedQueue = serial.queue
                val atomicBoolean = serial.running
                // compareAndSet lets only one drain run at a time, and a call that finds it
                // already running returns at once. Each drain runs at most one queued runnable.
                // The finally block clears the flag and posts a new kind-14 runnable if items
                // remain, and it does this even when the runnable throws.
                if (atomicBoolean.compareAndSet(false, true)) {
                    try {
                        val runnable = concurrentLinkedQueue.poll()
                        if (runnable != null) {
                            runnable.run()
                        }
                    } finally {
                        atomicBoolean.set(false)
                        if (!concurrentLinkedQueue.isEmpty()) {
                            executor.execute(DispatchRunnable(serial, 14))
                        }
                    }
                }
            }
            15 -> {
                (obj as EngineHolder).engine.flutterJNI.prefetchDefaultFontManager()
            }
            16 -> {
                ((obj as ChainLink).next as ChainLink).trigger()
            }
            17 -> {
                val queue = obj as PreferenceQueue
                // The items are joined under their lock, and a separator follows every item,
                // including the last. For example, items a and b with separator ";" give "a;b;".
                // The string is written with commit.
                synchronized(queue.items) {
                    val editor = (queue.preferences as SharedPreferences).edit()
                    val key = queue.key as String
                    val stringBuilder = StringBuilder()
                    for (item in queue.items) {
                        stringBuilder.append(item)
                        stringBuilder.append(queue.separator as String)
                    }
                    editor.putString(key, stringBuilder.toString()).commit()
                }
            }
            18 -> {
                val handler = obj as MessagingIntentHandler
                val stringBuilder = StringBuilder()
                stringBuilder.append("Service took too long to process intent: ")
                stringBuilder.append(handler.intent.action)
                stringBuilder.append(" finishing.")
                val message = stringBuilder.toString()
                Log.w("FirebaseMessaging", message)
                // trySetResult completes the handler's task with null only if it has not completed
                // already. The warning is logged first.
                handler.completion.trySetResult(null)
            }
            19 -> {
                val owner = obj as androidx.lifecycle.ProcessLifecycleOwner
                val registry = owner.registry
                // Pause is sent only when the resumed counter is zero, and stop only after that
                // pause was recorded.
                if (owner.resumedCounter == 0) {
                    // pauseSent is set before the pause event is dispatched, so the stop check
                    // below can see it in this same run.
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            20 -> {
                val step = obj as com.google.firebase.storage.u_2
                // The second call is in the finally block, so it runs even when the first call
                // throws.
                try {
                    step.k()
                } finally {
                    step.a()
                }
            }
            21 -> {
                val page = obj as PageFragment
                val owner: ViewOwner = page.viewOwner
                val savedState: Bundle? = page.savedViewState
                // The saved state is cleared after it is restored, so a later run does not restore
                // it again.
                owner.stateController.restore(savedState)
                page.savedViewState = null
            }
            22 -> {
                val iterator = (obj as PageHost).listeners.iterator()
                // A registered listener always fails with a ClassCastException.
                if (iterator.hasNext()) {
                    iterator.next()
                    throw ClassCastException()
                }
            }
            23 -> {
                val pendingAction = obj as PendingAction
                val action = pendingAction.action
                // The action is cleared only after it returns. A second run is then a no-op, but
                // an action that throws stays set.
                if (action != null) {
                    action.run()
                    pendingAction.action = null
                }
            }
            24 -> {
                // Hands the target to the static refresh method of ActivityHost.
                ActivityHost.refresh(obj as ActivityHost)
            }
            25 -> {
                (obj as io.flutter.plugin.platform.i_2).c(false)
            }
            26 -> {
                (obj as ResultSink).success(null)
            }
            27 -> {
                val uploader = obj as EventUploader
                val guard = uploader.guard
                // Wraps the uploader in a kind-26 supplier and runs it through the store's
                // runCritical.
                val supplier = DispatchSupplier(uploader, 26)
                (guard as EventStore).runCritical(supplier)
            }
            28 -> {
                // Runs the messaging call only while the subscription's scheduler is enabled.
                val scheduler = ((obj as Map.Entry<*, *>).key as EventSubscription).scheduler
                if (scheduler.isEnabled()) {
                    val messaging = scheduler.delegate as FirebaseMessaging
                    messaging.m()
                }
            }
            else -> {
                val message = obj as HandlerTarget
                try {
                    // Empty block only acquires and releases the message's monitor.
                    synchronized(message) {}
                    try {
                        // The message is marked processed in the finally block, even if handling
                        // fails. A PlaybackFailure is logged and then rethrown wrapped in a
                        // RuntimeException.
                        message.target.handleMessage(message.type, message.payload)
                    } finally {
                        message.markProcessed(true)
                    }
                } catch (failure: PlaybackFailure) {
                    MediaLog.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.",
                        failure)
                    throw RuntimeException(failure)
                }
            }
        }
    }
}
