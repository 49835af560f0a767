/*
 * Key function that returns null for every item, whatever is passed in.
 */
package com.ixrator.card.ui4

private object ItemNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
