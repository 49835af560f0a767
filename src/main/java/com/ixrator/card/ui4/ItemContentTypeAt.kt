/*
 * Per-index content-type lambda that looks up the item at that index and applies the given
 * contentType function.
 */
package com.ixrator.card.ui4

private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
