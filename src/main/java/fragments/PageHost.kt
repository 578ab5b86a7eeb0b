/*
 * Holds a page host's listener list, which is untyped and starts empty.
 */
package fragments

class PageHost {

    val listeners: MutableList<Any?> = ArrayList()
}
