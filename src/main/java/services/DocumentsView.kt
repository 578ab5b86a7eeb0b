package services

import core.PendingTask
import local.OverlayCache
import local.RemoteDocuments

class DocumentsView(
    private val documents: RemoteDocuments,
    private val queue: PendingTask,
    private val overlays: OverlayCache,
    private val indexManager: Any?,
    private val kind: Int
) {

    // Each document gets its contents with the queued batches applied in order, the last change winning.
    fun recalculateOverlays(docs: Map<String, String?>) {
        // Read once, before the loop, so every document sees the same batches.
        val batches = queue.allBatches()
        for ((path, contents) in docs) {
            var overlay = contents
            // E.g. remote v0, batch 1 sets v1 and batch 3 sets null: the overlay saved is null.
            for (batch in batches) {
                // A key check, not a null check, so a change to null still replaces the contents.
                if (path in batch.changes) {
                    overlay = batch.changes[path]
                }
            }
            overlays.save(path, overlay)
        }
    }
}
