/*
 * Turns a per-item content type function into an index-based lookup; index must lie within items.
 */
package com.ixrator.card.ui3

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
