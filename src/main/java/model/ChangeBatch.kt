package model

/**
 * One queued batch of a user's changes: document path to its new contents.
 */
class ChangeBatch(val batchId: Int) {

    /**
     * LinkedHashMap keeps paths in write order; a null value still counts as a change to that
     * path.
     */
    val changes: MutableMap<String, String?> = LinkedHashMap()

    /**
     * A live view of the keys of changes, not a copy.
     */
    fun keys(): Set<String> = changes.keys
}
