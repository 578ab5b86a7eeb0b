/*
 * Runs DispatchRunnable against each kind of target and checks what it does to that target. Each
 * test builds a target and runs it through the run helper or the two-argument constructor. It then
 * asserts on the shared got list, the target's own fields, or the Robolectric log. The sink,
 * callback and lambdas all append to got in call order. got starts empty in each test because
 * JUnit creates a new instance for every test.
 */
package app.dispatch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import chain.ChainLink
import channels.ResultSink
import codec.PendingCounter
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.u_2
import components.ActivityHost
import components.PendingAction
import concurrency.SequentialExecutor
import connectivity.ConnectivityReceiver
import credentials.ResultCallback
import engine.EngineHolder
import errors.CredentialError
import fragments.PageFragment
import fragments.PageHost
import fragments.StateController
import fragments.ViewOwner
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.platform.i_2
import java.io.IOException
import local.Scheduler
import meta.MetaToken
import model.PreferenceQueue
import network.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import player.HandlerTarget
import player.PlaybackFailure
import player.PlaybackLoop
import remote.BaseStream
import remote.OnlineTracker
import remote.StreamState
import services.EventSubscription
import services.MessagingIntentHandler
import store.EventStore
import streams.StreamCallbacks
import tasks.QueuedTask
import upload.EventUploader
import util.WorkQueue
import work.TaskRunner

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {

    /**
     * The Robolectric application, which supplies system services and shared preferences.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val got = ArrayList<Any?>()
    private val sink = object : ResultSink {
        override fun success(result: Any?) {
            got.add(result)
        }
    }
    private val callback = object : ResultCallback {
        override fun onResult(result: Any?) {
            got.add(result)
        }

        override fun onError(error: CredentialError) {
            // Recorded as "code: message" so a test can match an error by its prefix.
            got.add("${error.code}: ${error.message}")
        }
    }

    /**
     * Shorthand for the (target, kind) constructor; the subscription and player tests build
     * DispatchRunnable from other argument types instead.
     */
    private fun run(target: Any?, kind: Int) = DispatchRunnable(target, kind).run()

    @Test
    fun flushCountdownCompletesOnlyAtZero() {
        val codec = CodecCallback { got.add("flushed") }
        codec.pendingFlushes = 2
        // With two flushes pending, the first run brings the count to one and fires nothing.
        run(codec, 0)
        assertEquals(listOf<Any?>(), got)
        // The second run reaches zero and fires onFlushed once.
        run(codec, 0)
        assertEquals(listOf<Any?>("flushed"), got)
        // A further run would go below zero; it stores an IllegalStateException in failure instead
        // of throwing.
        run(codec, 0)
        assertTrue(codec.failure is IllegalStateException)
        // With released set, the run leaves the count at -1.
        codec.released = true
        run(codec, 0)
        assertEquals(-1L, codec.pendingFlushes)
    }

    @Test
    fun taskRunnerDrainsUntilAFailure() {
        val runner = TaskRunner()
        runner.pendingTasks.add(QueuedTask { got.add(1) })
        runner.pendingTasks.add(QueuedTask { throw IOException() })
        // Tasks run in list order, and the IOException from the second task escapes after the
        // first task has run and been removed.
        assertThrows(IOException::class.java) { run(runner, 5) }
        assertEquals(listOf<Any?>(1), got)
        assertEquals(1, runner.pendingTasks.size)
        // With a failure recorded, the run executes nothing and the list stays as it was.
        runner.failure = IOException()
        run(runner, 5)
        assertEquals(1, runner.pendingTasks.size)
    }

    @Test
    fun openedStreamSchedulesOneHealthCheck() {
        val stream = BaseStream(WorkQueue())
        // The delay is raised so the test can show that opening resets the backoff to its 1,000 ms
        // start.
        stream.backoff.currentDelay = 60_000L
        run(StreamCallbacks(stream), 6)
        assertEquals(StreamState.Open, stream.state)
        assertEquals(1_000L, stream.backoff.currentDelay)
        val check = stream.healthCheck!!
        // A second open keeps the existing health check rather than scheduling another.
        run(StreamCallbacks(stream), 6)
        assertSame(check, stream.healthCheck)
    }

    @Test
    fun onlineTimerGoesOfflineOnlyFromStateOne() {
        val tracker = OnlineTracker()
        // From state 1, the run clears the timer, moves to state 3 and logs one warning that ends
        // in a newline.
        tracker.state = 1
        tracker.timer = Any()
        run(tracker, 7)
        assertNull(tracker.timer)
        assertEquals(3, tracker.state)
        assertEquals("Backend didn't respond within 10 seconds\n", ShadowLog.getLogsForTag("OnlineTracker").single().msg)
        // Once the state is 3, the same run fails a state check and throws.
        assertThrows(IllegalStateException::class.java) { run(tracker, 7) }
    }

    @Test
    fun pendingCounterNotifiesOnceAndRejectsOverDecrement() {
        val counter = PendingCounter(1) { got.add("drained") }
        // A count of one drops to zero and notifies the listener once.
        run(counter, 8)
        assertEquals(listOf<Any?>("drained"), got)
        // Going below zero throws, and the message is the new count, -1.
        assertEquals("-1", assertThrows(IllegalStateException::class.java) { run(counter, 8) }.message)
    }

    @Test
    fun internalErrorsAreRethrown() {
        val cause = IOException()
        // Kind 9 throws its target: a checked exception arrives as the cause of a
        // RuntimeException, and an Error arrives as an OutOfMemoryError whose cause is an
        // OutOfMemoryError.
        assertSame(cause, assertThrows(RuntimeException::class.java) { run(cause, 9) }.cause)
        assertTrue(assertThrows(OutOfMemoryError::class.java) { run(OutOfMemoryError(), 9) }.cause is OutOfMemoryError)
    }

    @Test
    fun connectivityTypesGoToTheSink() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // Wi-Fi plus VPN on the active network should reach the sink as [wifi, vpn], in
        // NetworkInfo's check order.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
        run(ConnectivityReceiver(NetworkInfo(manager), sink), 11)
        assertEquals(listOf<Any?>(listOf("wifi", "vpn")), got)
        // No capabilities give [none]; capabilities without any listed transport give [other].
        assertEquals(listOf("none"), NetworkInfo.capabilityTypes(null))
        assertEquals(listOf("other"), NetworkInfo.capabilityTypes(ShadowNetworkCapabilities.newInstance()))
    }

    @Test
    fun emptyResultsAndSelectorErrorReachTheCaller() {
        // Kinds 12 and 26 each deliver a null result, one to the callback and one to the sink.
        run(callback, 12)
        run(sink, 26)
        // Kind 13 reports error code 2, with the selector launch failure text at the start of the
        // message.
        run(SelectorLauncher(callback), 13)
        assertEquals(null, got[0])
        assertEquals(null, got[1])
        assertTrue((got[2] as String).startsWith("2: Failed to launch the selector UI."))
    }

    @Test
    fun serialExecutorRunsOneItemAndResubmits() {
        val submitted = ArrayList<Runnable>()
        val serial = SequentialExecutor { submitted.add(it) }
        serial.queue.add(Runnable { got.add(1) })
        serial.queue.add(Runnable { got.add(2) })
        // One run takes only the head item, then clears running and submits itself again to handle
        // the rest.
        run(serial, 14)
        assertEquals(listOf<Any?>(1), got)
        assertFalse(serial.running.get())
        // Running the resubmitted task drains the second item.
        submitted.single().run()
        assertEquals(listOf<Any?>(1, 2), got)
        // While running is already true, a run leaves the queue untouched.
        serial.running.set(true)
        serial.queue.add(Runnable { got.add(3) })
        run(serial, 14)
        assertEquals(1, serial.queue.size)
    }

    @Test
    fun smallEngineAndChainSteps() {
        val jni = FlutterJNI()
        // Kind 15 raises the JNI's fontManagerPrefetches count to one.
        run(EngineHolder(FlutterEngine(jni)), 15)
        assertEquals(1, jni.fontManagerPrefetches)
        // Kind 16 triggers the next link rather than the link itself, so only "next" is recorded.
        run(ChainLink(ChainLink(null) { got.add("next") }) { got.add("self") }, 16)
        assertEquals(listOf<Any?>("next"), got)
        val view = i_2()
        run(view, 25)
        assertEquals(false, view.flag)
    }

    @Test
    fun preferenceQueueIsSavedJoined() {
        val preferences = app.getSharedPreferences("queue", Context.MODE_PRIVATE)
        val queue = PreferenceQueue(preferences, "items", ",")
        queue.items.add("a")
        queue.items.add("b")
        // The separator follows every item, so a and b are saved as "a,b," with a trailing comma.
        run(queue, 17)
        assertEquals("a,b,", preferences.getString("items", null))
    }

    @Test
    fun messagingTimeoutFinishesTheHandler() {
        val handler = MessagingIntentHandler(Intent("com.example.PUSH"))
        // Kind 18 is the timeout path: it logs the intent action and completes the handler's task
        // successfully.
        run(handler, 18)
        assertTrue(handler.completion.task.isSuccessful)
        assertEquals("Service took too long to process intent: com.example.PUSH finishing.", ShadowLog.getLogsForTag("FirebaseMessaging").single().msg)
    }

    @Test
    fun lifecyclePausesThenStops() {
        val owner = ProcessLifecycleOwner()
        // While one activity is still counted as resumed, nothing is dispatched.
        owner.resumedCounter = 1
        run(owner, 19)
        assertEquals(listOf<Lifecycle.Event>(), owner.registry.events)
        // At zero, pause and then stop are dispatched in that order, and stopSent is set.
        owner.resumedCounter = 0
        run(owner, 19)
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), owner.registry.events)
        assertTrue(owner.stopSent)
    }

    @Test
    fun storageStepFinishesEvenWhenItsWorkThrows() {
        val step = u_2 { throw IOException() }
        assertThrows(IOException::class.java) { run(step, 20) }
        assertTrue(step.isFinished)
    }

    @Test
    fun pageStateIsRestoredOnce() {
        val controller = StateController()
        val page = PageFragment(ViewOwner(controller))
        val state = Bundle()
        page.savedViewState = state
        // Kind 21 hands the saved state to the controller and clears it, so the state is restored
        // only once.
        run(page, 21)
        assertSame(state, controller.restoredState)
        assertNull(page.savedViewState)
        val host = PageHost()
        // An empty listener list runs cleanly; a listener of the wrong type fails a cast.
        run(host, 22)
        host.listeners.add(Any())
        assertThrows(ClassCastException::class.java) { run(host, 22) }
    }

    @Test
    fun pendingActionIsClearedOnlyAfterItRan() {
        val failing = PendingAction { throw IOException() }
        // A throwing action is left in place; only a run that completes clears it.
        assertThrows(IOException::class.java) { run(failing, 23) }
        assertTrue(failing.action != null)
        val action = PendingAction { got.add("ran") }
        run(action, 23)
        assertNull(action.action)
        assertEquals(listOf<Any?>("ran"), got)
    }

    @Test
    fun activityHostRecreatesItsActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        run(ActivityHost(activity), 24)
        // recreate takes effect through the main looper, so the test idles the looper before it
        // checks that the old instance is destroyed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isDestroyed)
    }

    @Test
    fun eventsAreUploadedUnderTheStoreLock() {
        val store = EventStore()
        store.events.add("e1")
        store.events.add("e2")
        // The sender records the events and whether the store's lock is held, which shows that
        // kind 27 uploads inside the store's lock.
        run(EventUploader(store) { events -> got.add(events to Thread.holdsLock(store)) }, 27)
        assertEquals(listOf<Any?>(listOf("e1", "e2") to true), got)
        assertTrue(store.events.isEmpty())
    }

    @Test
    fun subscriptionStartsMessagingOnlyWhenEnabled() {
        for (enabled in listOf(true, false)) {
            val messaging = FirebaseMessaging()
            val subscription = EventSubscription(Scheduler(null, messaging, null, enabled))
            // A map entry of subscription to 1, together with a MetaToken, selects this path;
            // messaging starts only when the scheduler is enabled.
            DispatchRunnable(mapOf(subscription to 1).entries.first(), MetaToken()).run()
            assertEquals(if (enabled) 1 else 0, messaging.startRequests)
        }
    }

    @Test
    fun playerMessageIsMarkedProcessedEvenWhenItFails() {
        val message = HandlerTarget({ type, payload -> got.add("$type $payload") }, 7, "p")
        // The message reaches its handler with its type and payload and is marked processed.
        DispatchRunnable(PlaybackLoop(), message).run()
        assertEquals(listOf<Any?>("7 p"), got)
        assertTrue(message.isProcessed)
        val failing = HandlerTarget({ _, _ -> throw PlaybackFailure("bad") }, 1, null)
        // A failing handler's exception surfaces as a RuntimeException, yet the message is still
        // marked processed and one error is logged.
        assertThrows(RuntimeException::class.java) { DispatchRunnable(PlaybackLoop(), failing).run() }
        assertTrue(failing.isProcessed)
        assertEquals("Unexpected error delivering message on external thread.", ShadowLog.getLogsForTag("ExoPlayerImplInternal").single().msg)
    }
}
