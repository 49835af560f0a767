/*
 * Adapts a per-item key function to an index lookup; index must lie within items.
 */
package com.ixrator.card.ui3

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
