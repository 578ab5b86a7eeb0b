package api

import java.util.function.Supplier
import local.BackfillJob
import upload.EventUploader

/**
 * Supplier that performs one of several small jobs, selected by [kind], on [target].
 */
class DispatchSupplier(private val target: Any?, private val kind: Int) : Supplier<Any?> {

    /**
     * Each kind fixes the type target must have; a mismatched target throws ClassCastException.
     */
    override fun get(): Any? {
        return when (kind) {
            7 -> (target as BackfillJob).backfill()
            // upload() expects the store's lock, which this call does not take itself.
            26 -> (target as EventUploader).upload()
            else -> throw IllegalArgumentException("Unknown kind $kind")
        }
    }
}
