// Stand-in for the Flutter engine (not served by Maven Central): only its JNI bridge.
package io.flutter.embedding.engine

class FlutterEngine(val flutterJNI: FlutterJNI)
