/*
 * Stateless type; the tests pass an instance as a player dispatch target.
 */
package player

class PlaybackLoop
