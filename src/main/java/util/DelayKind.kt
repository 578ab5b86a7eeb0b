/*
 * Names the kinds of delayed work that WorkQueue.schedule accepts.
 */
package util

enum class DelayKind {
    INDEX_BACKFILL,
    GARBAGE_COLLECTION,
    HEALTH_CHECK_TIMEOUT
}
