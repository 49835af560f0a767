package com.ixrator.card.ui3

/**
 * Key function that returns null for every item, whatever is passed.
 */
internal object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
