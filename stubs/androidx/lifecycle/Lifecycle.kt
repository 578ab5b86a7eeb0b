// Stand-in for AndroidX Lifecycle's Lifecycle (Google's Maven is not reachable): only the events
// that are sent.
package androidx.lifecycle

abstract class Lifecycle {

    enum class Event {
        ON_PAUSE,
        ON_STOP
    }
}
