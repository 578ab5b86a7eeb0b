// Stand-in for AndroidX Lifecycle's process lifecycle owner (Google's Maven is not reachable): a
// started count, a resumed count, the pause and stop flags and its registry.
package androidx.lifecycle

class ProcessLifecycleOwner {

    var startedCounter: Int = 0

    var resumedCounter: Int = 0

    var pauseSent: Boolean = false

    var stopSent: Boolean = false

    val registry: LifecycleRegistry = LifecycleRegistry()
}
