// Stand-in for AndroidX Lifecycle's minified process lifecycle owner (Google's Maven is not
// reachable): a started count, a resumed count, the pause and stop flags and its registry.
package androidx.lifecycle

class G_2 {

    var a: Int = 0

    var b: Int = 0

    var c: Boolean = false

    var d: Boolean = false

    val f: LifecycleRegistry = LifecycleRegistry()
}
