/*
 * Per-index key lambda that applies the given key function to the item at that index.
 */
package com.ixrator.card.ui4

private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
