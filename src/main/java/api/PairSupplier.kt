package api

import java.util.function.Supplier
import local.DocumentStore
import local.LruCollector

/**
 * Supplier that performs one of several small jobs, selected by [kind], on two values.
 */
class PairSupplier(private val kind: Int, private val first: Any?, private val second: Any?) : Supplier<Any?> {

    override fun get(): Any? {
        return when (kind) {
            // first must be the store and second the collector; it returns the number of rows
            // removed.
            2 -> (second as LruCollector).collect(first as DocumentStore)
            else -> throw IllegalArgumentException("Unknown kind $kind")
        }
    }
}
