/*
 * Holds one untyped backend reference and nothing else.
 */
package remote

class RemoteCoordinator(val backend: Any?)
