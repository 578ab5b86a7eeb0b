// Stand-in for AndroidX Lifecycle's minified event enum (Google's Maven is not reachable).
package androidx.lifecycle

enum class m_2 {
    ON_PAUSE,
    ON_STOP
}
