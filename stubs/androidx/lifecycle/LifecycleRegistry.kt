// Stand-in for AndroidX Lifecycle's registry (Google's Maven is not reachable): keeps the
// events that e() hands it, in order.
package androidx.lifecycle

class LifecycleRegistry {

    val events: MutableList<m_2> = ArrayList()

    fun e(event: m_2) {
        events.add(event)
    }
}
