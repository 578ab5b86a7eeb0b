/*
 * Plain exception type with a message, used to signal playback failures.
 */
package player

class PlaybackFailure(message: String) : Exception(message)
