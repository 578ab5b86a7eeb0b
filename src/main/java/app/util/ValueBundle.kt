package app.util

class ValueBundle {

    /**
     * LinkedHashMap keeps first-insertion order, and a replaced key keeps its old position.
     */
    val values: MutableMap<String, Any?> = LinkedHashMap()

    // Values of the other bundle replace those under the same key; null merges nothing.
    fun merge(other: ValueBundle?) {
        if (other != null) {
            values.putAll(other.values)
        }
    }
}
