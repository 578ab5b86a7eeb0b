// Stand-in for AndroidX Lifecycle's registry (Google's Maven is not reachable): keeps the
// events that handleLifecycleEvent() hands it, in order.
package androidx.lifecycle

class LifecycleRegistry {

    val events: MutableList<Lifecycle.Event> = ArrayList()

    fun handleLifecycleEvent(event: Lifecycle.Event) {
        events.add(event)
    }
}
