package remote

/**
 * The connection to the backend that pending tasks run against.
 */
open class Backend
