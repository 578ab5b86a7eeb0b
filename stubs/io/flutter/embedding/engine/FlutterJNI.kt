// Stand-in for the Flutter engine's JNI bridge (not served by Maven Central): records the
// calls instead of reaching native code.
package io.flutter.embedding.engine

class FlutterJNI {

    var fontManagerPrefetches: Int = 0
        private set

    fun prefetchDefaultFontManager() {
        fontManagerPrefetches++
    }
}
