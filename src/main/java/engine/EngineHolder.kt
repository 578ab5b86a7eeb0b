/*
 * Wraps one Flutter engine so it can be passed as a single target.
 */
package engine

import io.flutter.embedding.engine.FlutterEngine

class EngineHolder(val engine: FlutterEngine)
