/*
 * Wraps a stream as the target of its callbacks.
 */
package streams

class StreamCallbacks(val stream: Any?)
